/*
 * Protects the lobby world while enable-protection is on: players can neither break nor place
 * blocks there, and no damage reaches a player there. Other worlds are left alone.
 */
package fr.galvevan.regiondispatcher.listener;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Protège le monde lobby : ni casse ni pose de blocs, ni dégâts aux joueurs.
 */
public final class ProtectionListener implements Listener {

    private final RegionDispatcherPlugin plugin;

    public ProtectionListener(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (isProtected(event.getBlock().getWorld())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (isProtected(event.getBlock().getWorld())) event.setCancelled(true);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player && isProtected(event.getEntity().getWorld())) {
            event.setCancelled(true);
        }
    }

    /** Vrai quand la protection est active et que le monde est le lobby. */
    private boolean isProtected(World world) {
        return plugin.isProtectionEnabled() && world.getName().equals(plugin.getLobbyWorldName());
    }
}
