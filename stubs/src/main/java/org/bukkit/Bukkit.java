// Stand-in for the Paper API's org.bukkit.Bukkit: static access to the running stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import standin.ConsoleServer;

public final class Bukkit {

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return ConsoleServer.current.pluginManager;
    }

    public static AsyncScheduler getAsyncScheduler() {
        return ConsoleServer.current.asyncScheduler;
    }

    /** The loaded world of that name, or null. */
    public static World getWorld(String name) {
        return ConsoleServer.current.worlds.get(name);
    }

    /** The online player of exactly that name, or null. */
    public static Player getPlayerExact(String name) {
        return ConsoleServer.current.players.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public static Collection<Player> getOnlinePlayers() {
        return ConsoleServer.current.players;
    }
}
