// Stand-in for the Paper API's org.bukkit.event.player.PlayerTeleportEvent: only its TeleportCause is used.
package org.bukkit.event.player;

public final class PlayerTeleportEvent {

    private PlayerTeleportEvent() {
    }

    public enum TeleportCause {
        PLUGIN
    }
}
