/*
 * Catches players whose movement in the lobby world goes below the void threshold and teleports
 * them to a region spawn. Rescues are limited to one per player every two seconds, tracked in
 * lastRescue. A rescue zeroes motion on the player's scheduler and teleports asynchronously. After
 * a successful arrival it zeroes motion again, lowers the count of the region the player fell in
 * and raises the target region's count.
 */
package fr.galvevan.regiondispatcher.listener;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;
import fr.galvevan.regiondispatcher.config.RegionEntry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Téléporte les joueurs tombés dans le vide.
 *
 * Folia compatible :
 *   - La vérification Y se fait dans onMove (déclenché dans la région du joueur)
 *   - La téléportation passe par player.teleportAsync() → région cible
 *   - player.setVelocity() et setFallDistance() sont appelés via player.getScheduler()
 *     qui garantit qu'ils s'exécutent dans la région du joueur
 *
 * Cooldown par UUID via ConcurrentHashMap pour être thread-safe.
 */
public final class VoidListener implements Listener {

    private final RegionDispatcherPlugin plugin;

    // Cooldown anti-spam (rescue déjà en cours ?)
    private final Map<UUID, Long> lastRescue = new ConcurrentHashMap<>();

    public VoidListener(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips moves that other handlers cancelled, so only moves that take place are
     * checked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Filtrer : uniquement dans le monde lobby
        if (!player.getWorld().getName().equals(plugin.getLobbyWorldName())) return;

        Location to = event.getTo();
        if (to == null) return;

        // Détection du vide depuis la région du joueur → thread-safe
        if (to.getY() >= plugin.getVoidThreshold()) return;

        // Cooldown anti-spam (2s)
        long now = System.currentTimeMillis();
        Long last = lastRescue.get(player.getUniqueId());
        // Example: after a rescue at 10000 ms, a fall seen at 11500 ms is ignored (1500 < 2000),
        // while one at 12000 ms proceeds. The new time is stored before the rescue runs.
        if (last != null && (now - last) < 2000) return;
        lastRescue.put(player.getUniqueId(), now);

        rescue(player);
    }

    private void rescue(Player player) {
        RegionEntry best = plugin.getDispatchManager().findBestRegion();
        // When every region is full, the first configured region is used anyway, so a falling
        // player is always sent somewhere unless no region is defined.
        if (best == null) best = plugin.getDispatchManager().findFallbackRegion();
        if (best == null) return;

        final RegionEntry target = best;
        Location spawn = target.spawnLocation();

        // Toutes les opérations sur player dans SA région via player.getScheduler()
        player.getScheduler().run(plugin, task -> {
            // La région où le joueur est compté avant la chute (null hors de toute région)
            String from = plugin.getDispatchManager().findCurrentRegion(player);
            player.setVelocity(new Vector(0, 0, 0));
            player.setFallDistance(0);

            player.teleportAsync(spawn, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .thenAccept(success -> {
                    if (Boolean.FALSE.equals(success)) return;

                    // Reset post-téléportation dans la nouvelle région
                    player.getScheduler().run(plugin, t2 -> {
                        player.setVelocity(new Vector(0, 0, 0));
                        player.setFallDistance(0);
                        // Unlike the join path, the counts change only after the teleport succeeds.
                        if (from != null) plugin.getDispatchManager().decrement(from);
                        plugin.getDispatchManager().increment(target.id());
                    }, null);
                });
        }, null);
    }
}
