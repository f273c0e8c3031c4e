/*
 * Sends each player who joins in the lobby world to a region chosen by the dispatch manager,
 * teleports them to its spawn and raises that region's count. When a player leaves, it lowers the
 * count of the region they stand in. Work on the player runs in three steps: a task on the
 * player's own scheduler, then the asynchronous teleport, then a second scheduled task that resets
 * motion and sends the optional message. The counts it changes are shared with the void listener
 * and the manager's recount.
 */
package fr.galvevan.regiondispatcher.listener;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;
import fr.galvevan.regiondispatcher.config.RegionEntry;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Dispatch les joueurs à leur arrivée dans le monde lobby.
 *
 * Folia compatible :
 *   - Toute récupération d'état joueur via player.getScheduler().run()
 *   - Téléportation via player.teleportAsync()
 *   - On ne touche JAMAIS à un joueur depuis un autre région que la sienne
 */
public final class JoinListener implements Listener {

    private final RegionDispatcherPlugin plugin;
    private static final MiniMessage MM = MiniMessage.miniMessage();

    public JoinListener(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs this after other handlers have reacted to the join. Only joins in the
     * world named by getLobbyWorldName are handled, and the dispatch itself is deferred to a task
     * on the player's scheduler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Ignorer si le joueur arrive dans un autre monde que le lobby
        if (!player.getWorld().getName().equals(plugin.getLobbyWorldName())) return;

        // Déléguer toute la logique de dispatch à la région du joueur (Folia)
        player.getScheduler().run(plugin, task -> dispatch(player), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Décrémenter le compteur de la région courante du joueur
        String region = plugin.getDispatchManager().findCurrentRegion(player);
        if (region != null) {
            plugin.getDispatchManager().decrement(region);
        }
    }

    /**
     * Tourne dans la région du joueur.
     */
    private void dispatch(Player player) {
        // The player may have disconnected between the join and the moment this scheduled task
        // runs.
        if (!player.isOnline()) return;

        // When no region is below the maximum, the player stays where they joined and gets the
        // full-message text, which has a red default.
        RegionEntry target = plugin.getDispatchManager().findBestRegion();
        if (target == null) {
            String msg = plugin.getConfig().getString("full-message", "<red>Le lobby est complet !");
            player.sendMessage(MM.deserialize(msg));
            return;
        }

        // The count is raised before the teleport starts, so dispatches made meanwhile already see
        // this player in the target region.
        Location spawn = target.spawnLocation();

        // Incrémenter le compteur avant la téléportation
        plugin.getDispatchManager().increment(target.id());

        // teleportAsync → région cible de manière thread-safe
        player.teleportAsync(spawn, PlayerTeleportEvent.TeleportCause.PLUGIN)
            .thenAccept(success -> {
                // A false result lowers the count again and stops here, which leaves the player
                // unmoved and sends no message.
                if (Boolean.FALSE.equals(success)) {
                    plugin.getDispatchManager().decrement(target.id());
                    return;
                }

                // Réinitialiser l'état du joueur dans SA région
                player.getScheduler().run(plugin, task -> {
                    // Zeroing velocity and fall distance after arrival keeps momentum or a pending
                    // fall from the old position from carrying over.
                    player.setVelocity(new Vector(0, 0, 0));
                    player.setFallDistance(0);

                    // Message de dispatch optionnel
                    String msg = plugin.getConfig().getString("dispatch-message", "");
                    if (!msg.isEmpty()) {
                        // {region} becomes the id, {count} the region's count as read at this
                        // moment, which may include later arrivals, and {max} the configured
                        // maximum; an empty dispatch-message sends nothing.
                        player.sendMessage(MM.deserialize(msg
                            .replace("{region}", target.id())
                            .replace("{count}", String.valueOf(plugin.getDispatchManager().getCount(target.id())))
                            .replace("{max}", String.valueOf(plugin.getMaxPerRegion()))
                        ));
                    }
                }, null);
            });
    }
}
