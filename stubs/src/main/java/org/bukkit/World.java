// Stand-in for the Paper API's org.bukkit.World: a named world of the stand-in server, spawn at 0 64 0.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Player;
import standin.ConsoleServer;

public final class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    /** The online players standing in this world. */
    public List<Player> getPlayers() {
        return ConsoleServer.current.players.stream().filter(p -> p.getWorld() == this).toList();
    }
}
