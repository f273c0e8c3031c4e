/*
 * Manages regions in game through /regionspawn. add and remove edit config.yml through the plugin,
 * then reload and recount so the cached region list matches the file. list, tp and show only read
 * that cached list, and show draws a region's square outline with particles for 30 seconds. Names
 * are matched case-insensitively; add and remove first map a typed name to the stored id with
 * storedId, so config paths keep the casing already on disk. add, tp and show need a player sender
 * because they use the sender's position or move the sender.
 */
package fr.galvevan.regiondispatcher.commands;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;
import fr.galvevan.regiondispatcher.config.RegionEntry;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

/**
 * /regionspawn — Gestion des regions depuis le jeu.
 * <ul>
 *   <li>/regionspawn add &lt;nom&gt; — enregistre ta position comme spawn de la region</li>
 *   <li>/regionspawn remove &lt;nom&gt; — supprime une region</li>
 *   <li>/regionspawn list — liste les regions</li>
 *   <li>/regionspawn tp &lt;nom&gt; — te teleporte au spawn d'une region</li>
 *   <li>/regionspawn show &lt;nom&gt; — affiche les bounds avec des particules</li>
 *   <li>/regionspawn reload — recharge la config</li>
 * </ul>
 */
public final class RegionSpawnCommand implements BasicCommand {

    private final RegionDispatcherPlugin plugin;

    public RegionSpawnCommand(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        CommandSender sender = stack.getSender();

        // Same admin permission gate as /dispatch, checked before any subcommand is handled.
        if (!sender.hasPermission("regiondispatcher.admin")) {
            sender.sendMessage(Component.text("Permission refusee.", NamedTextColor.RED));
            return;
        }

        if (args.length == 0) {
            showUsage(sender);
            return;
        }

        // remove also answers to delete and del, and tp to teleport.
        switch (args[0].toLowerCase()) {
            case "add" -> handleAdd(sender, args);
            case "remove", "delete", "del" -> handleRemove(sender, args);
            case "list" -> handleList(sender);
            case "tp", "teleport" -> handleTp(sender, args);
            case "show" -> handleShow(sender, args);
            case "reload" -> handleReload(sender);
            default -> showUsage(sender);
        }
    }

    private void showUsage(CommandSender sender) {
        sender.sendMessage(Component.text("=== /regionspawn ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/regionspawn add <nom> ", NamedTextColor.GRAY)
                .append(Component.text("- enregistre ta position comme spawn de la region", NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("/regionspawn remove <nom> ", NamedTextColor.GRAY)
                .append(Component.text("- supprime une region", NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("/regionspawn list ", NamedTextColor.GRAY)
                .append(Component.text("- liste les regions", NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("/regionspawn tp <nom> ", NamedTextColor.GRAY)
                .append(Component.text("- te tp au spawn d'une region", NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("/regionspawn show <nom> ", NamedTextColor.GRAY)
                .append(Component.text("- affiche les bounds avec des particules pendant 30s", NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("/regionspawn reload ", NamedTextColor.GRAY)
                .append(Component.text("- recharge la config", NamedTextColor.WHITE)));
    }

    // --- add <nom> ---

    private void handleAdd(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Reservee aux joueurs (pour utiliser ta position).", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /regionspawn add <nom>", NamedTextColor.RED));
            return;
        }

        // Typing Arena when arena is already loaded resolves to arena, so the save updates
        // regions.arena instead of creating regions.Arena. The pattern check runs on the resolved
        // id, so an existing id taken from config must also pass it.
        String id = storedId(args[1]);
        if (!id.matches("[a-zA-Z0-9_-]+")) {
            sender.sendMessage(Component.text("Nom invalide (lettres, chiffres, _ et - seulement).", NamedTextColor.RED));
            return;
        }

        Location loc = player.getLocation();

        // Verifie si une region avec ce nom existe deja — on met a jour au lieu de creer
        boolean alreadyExists = plugin.getRegionEntries().stream()
                .anyMatch(r -> r.id().equalsIgnoreCase(id));

        // An existing region keeps its priority. A new one gets the list size plus one, so with 3
        // regions loaded it gets 4. The get() cannot be empty here because alreadyExists was
        // computed from the same list.
        int priority = alreadyExists
                ? plugin.getRegionEntries().stream()
                    .filter(r -> r.id().equalsIgnoreCase(id))
                    .findFirst().get().priority()
                : plugin.getRegionEntries().size() + 1;

        // The save must come before loadConfig, because loadConfig re-reads the file from disk and
        // would otherwise rebuild the list without the new spawn.
        plugin.saveRegionToConfig(id, loc, priority);
        plugin.loadConfig();
        plugin.getDispatchManager().recount();

        sender.sendMessage(Component.text(
                alreadyExists ? "Spawn de '" + id + "' mis a jour." : "Region '" + id + "' creee.",
                NamedTextColor.GREEN));
        sender.sendMessage(Component.text(String.format(
                "  Position: %.1f, %.1f, %.1f (yaw=%.0f, pitch=%.0f)",
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()), NamedTextColor.GRAY));
        // add never writes a radius, so the value shown is the configured default size.
        sender.sendMessage(Component.text("  Rayon: " + plugin.getDefaultRegionSize() + " blocs (default-region-size)", NamedTextColor.GRAY));
    }

    // --- remove <nom> ---

    private void handleRemove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /regionspawn remove <nom>", NamedTextColor.RED));
            return;
        }

        String id = storedId(args[1]);

        // Existence is checked case-insensitively, and the config is deleted under the stored id.
        if (plugin.getRegionEntries().stream().noneMatch(r -> r.id().equalsIgnoreCase(id))) {
            sender.sendMessage(Component.text("Region inconnue.", NamedTextColor.RED));
            return;
        }

        // The section is deleted under the stored casing, then the list is rebuilt so the region
        // disappears from lookups and counts.
        plugin.removeRegionFromConfig(id);
        plugin.loadConfig();
        plugin.getDispatchManager().recount();

        sender.sendMessage(Component.text("Region '" + id + "' supprimee.", NamedTextColor.GREEN));
    }

    // --- id enregistre ---

    /** L'id enregistre d'une region qui correspond au nom sans tenir compte de la casse, sinon le nom tel quel. */
    private String storedId(String name) {
        // Returns the first id in list order that equals the name ignoring case. With no match it
        // returns the name unchanged, which is how add creates a region with the typed casing.
        return plugin.getRegionEntries().stream().map(RegionEntry::id)
                .filter(name::equalsIgnoreCase).findFirst().orElse(name);
    }

    // --- list ---

    private void handleList(CommandSender sender) {
        List<RegionEntry> regions = plugin.getRegionEntries();

        sender.sendMessage(Component.text("=== Regions (" + regions.size() + ") ===", NamedTextColor.GOLD));

        if (regions.isEmpty()) {
            sender.sendMessage(Component.text("Aucune region. Utilise /regionspawn add <nom>.", NamedTextColor.GRAY));
            return;
        }

        for (RegionEntry r : regions) {
            // Counts come from the dispatch manager per id and use the same red-at-limit rule as
            // /dispatch status.
            int count = plugin.getDispatchManager().getCount(r.id());
            NamedTextColor color = count >= plugin.getMaxPerRegion() ? NamedTextColor.RED : NamedTextColor.GREEN;
            Location s = r.spawnLocation();
            sender.sendMessage(Component.text("  " + r.id() + " ", NamedTextColor.GRAY)
                    .append(Component.text("[" + count + "/" + plugin.getMaxPerRegion() + "]", color))
                    .append(Component.text(String.format(" @ %.0f, %.0f, %.0f (rayon %d)", s.getX(), s.getY(), s.getZ(), r.radius()), NamedTextColor.DARK_GRAY)));
        }
    }

    // --- tp <nom> ---

    private void handleTp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Reservee aux joueurs.", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /regionspawn tp <nom>", NamedTextColor.RED));
            return;
        }

        // tp and show only look the region up and write nothing, so they match the raw name
        // case-insensitively without storedId.
        String id = args[1];
        RegionEntry target = null;
        for (RegionEntry r : plugin.getRegionEntries()) {
            if (r.id().equalsIgnoreCase(id)) { target = r; break; }
        }

        if (target == null) {
            sender.sendMessage(Component.text("Region inconnue.", NamedTextColor.RED));
            return;
        }

        // The confirmation is sent without waiting for the async teleport to finish.
        player.teleportAsync(target.spawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        sender.sendMessage(Component.text("Tp au spawn de " + target.id() + ".", NamedTextColor.GREEN));
    }

    // --- show <nom> ---

    private void handleShow(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Reservee aux joueurs.", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /regionspawn show <nom>", NamedTextColor.RED));
            return;
        }

        String id = args[1];
        RegionEntry target = null;
        for (RegionEntry r : plugin.getRegionEntries()) {
            if (r.id().equalsIgnoreCase(id)) { target = r; break; }
        }

        if (target == null) {
            sender.sendMessage(Component.text("Region inconnue.", NamedTextColor.RED));
            return;
        }

        showBoundsParticles(player, target);
        sender.sendMessage(Component.text("Affichage des bounds de '" + target.id() + "' pour 30s.", NamedTextColor.GREEN));
    }

    private void showBoundsParticles(Player player, RegionEntry region) {
        Location center = region.spawnLocation();
        int radius = region.radius();

        // The counter is shared by every run of the repeating task; an AtomicInteger gives the
        // lambda a mutable, effectively final holder across scheduler threads.
        final AtomicInteger runs = new AtomicInteger(0);

        // Affiche des particules chaque seconde pendant 30s
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> {
            // The counter is incremented before the test, so runs 1 to 30 draw, about one second
            // apart starting after 1 ms, and run 31 cancels. The task also stops as soon as the
            // player goes offline.
            if (runs.incrementAndGet() > 30 || !player.isOnline()) {
                task.cancel();
                return;
            }
            // On revient sur le thread du joueur pour spawner les particules
            player.getScheduler().run(plugin, t -> {
                // The player's current height is read on every run, so the outline follows the
                // viewer's Y rather than the spawn's.
                double y = player.getLocation().getY();
                // 4 coins du carre
                double[][] cornerOffsets = {
                        {-radius, -radius}, {radius, -radius},
                        {radius, radius}, {-radius, radius}
                };
                // 4 aretes du carre, chacune avec plusieurs points
                int steps = Math.min(80, radius * 2);
                // steps is min(80, 2 × radius). Radius 200 gives 80 points per 400-block edge, one
                // every 5 blocks. Radius 10 gives 20 points, one per block. A radius of 0 or less
                // gives no edge points, leaving only the centre flame.
                for (int i = 0; i < cornerOffsets.length; i++) {
                    double[] from = cornerOffsets[i];
                    double[] to = cornerOffsets[(i + 1) % cornerOffsets.length];
                    for (int j = 0; j < steps; j++) {
                        // fraction runs from 0 up to (steps − 1) / steps, so each edge stops short
                        // of its end corner, which is drawn as the start of the next edge.
                        double fraction = (double) j / steps;
                        double x = center.getX() + from[0] + (to[0] - from[0]) * fraction;
                        double z = center.getZ() + from[1] + (to[1] - from[1]) * fraction;
                        // Player.spawnParticle shows the particle to this player only; a count of
                        // 1 with zero offsets and speed puts one still point at the exact spot.
                        player.spawnParticle(Particle.HAPPY_VILLAGER, x, y, z, 1, 0, 0, 0, 0);
                    }
                }
                // Centre
                player.spawnParticle(Particle.FLAME, center, 5, 0.2, 0.2, 0.2, 0.01);
            }, null);

        }, 1L, 1000L, TimeUnit.MILLISECONDS);
    }

    // --- reload ---

    private void handleReload(CommandSender sender) {
        // Same reload-then-recount order as /dispatch reload.
        plugin.loadConfig();
        plugin.getDispatchManager().recount();
        sender.sendMessage(Component.text("Config rechargee.", NamedTextColor.GREEN));
    }

    // --- Suggestions tab ---

    @Override
    public @NotNull Collection<String> suggest(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        // The first word gets the canonical subcommand names only, without the aliases.
        if (args.length <= 1)
            return List.of("add", "remove", "list", "tp", "show", "reload");

        // add takes a new name and gets no suggestions; the subcommands that take an existing
        // region, including their aliases, get the loaded ids.
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("del")
                || args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("tp")
                || args[0].equalsIgnoreCase("teleport") || args[0].equalsIgnoreCase("show"))) {
            List<String> ids = new ArrayList<>();
            for (RegionEntry r : plugin.getRegionEntries()) ids.add(r.id());
            return ids;
        }

        return List.of();
    }
}
