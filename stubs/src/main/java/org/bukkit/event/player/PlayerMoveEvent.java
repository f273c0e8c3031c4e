// Stand-in for the Paper API's org.bukkit.event.player.PlayerMoveEvent: a move about to happen.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private final Location to;

    public PlayerMoveEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }
}
