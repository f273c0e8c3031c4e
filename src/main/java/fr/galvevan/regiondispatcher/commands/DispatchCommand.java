/*
 * Handles the admin /dispatch command. Every use first requires regiondispatcher.admin. status
 * prints per-region counts from the dispatch manager's snapshot. reload re-reads config and
 * recounts, recount recounts and then prints status, and send teleports a named online player to a
 * region's spawn. suggest offers the subcommands first, then online player names, then region ids
 * for send.
 */
package fr.galvevan.regiondispatcher.commands;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;
import fr.galvevan.regiondispatcher.config.RegionEntry;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.NotNull;

/**
 * /dispatch — Commandes admin pour le dispatching.
 * /dispatch status
 * /dispatch reload
 * /dispatch recount
 * /dispatch send &lt;joueur&gt; &lt;region&gt;
 */
public final class DispatchCommand implements BasicCommand {

    private final RegionDispatcherPlugin plugin;

    public DispatchCommand(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        CommandSender sender = stack.getSender();

        // The permission is checked before any arguments are read, so even the bare command is
        // refused without it.
        if (!sender.hasPermission("regiondispatcher.admin")) {
            sender.sendMessage(Component.text("Permission refusee.", NamedTextColor.RED));
            return;
        }

        if (args.length == 0) {
            showStatus(sender);
            return;
        }

        // Subcommands are matched case-insensitively; an unknown word falls back to status, as
        // does no argument.
        switch (args[0].toLowerCase()) {
            case "status" -> showStatus(sender);
            case "reload" -> {
                // The config is reloaded before the recount, so the count runs after the region
                // list has been rebuilt.
                plugin.loadConfig();
                plugin.getDispatchManager().recount();
                sender.sendMessage(Component.text("RegionDispatcher recharge.", NamedTextColor.GREEN));
            }
            case "recount" -> {
                plugin.getDispatchManager().recount();
                sender.sendMessage(Component.text("Recomptage effectue.", NamedTextColor.GREEN));
                showStatus(sender);
            }
            case "send" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /dispatch send <joueur> <region>", NamedTextColor.RED));
                    return;
                }
                // Only an online player with the full name matches; a partial name gives the
                // not-found message.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(Component.text("Joueur non trouve.", NamedTextColor.RED));
                    return;
                }
                // Region ids are compared case-insensitively, and the first match in list order
                // wins.
                RegionEntry entry = null;
                for (RegionEntry r : plugin.getRegionEntries()) {
                    if (r.id().equalsIgnoreCase(args[2])) { entry = r; break; }
                }
                if (entry == null) {
                    sender.sendMessage(Component.text("Region inconnue.", NamedTextColor.RED));
                    return;
                }
                // The teleport is not awaited; the confirmation is sent right away, before the
                // move completes.
                target.teleportAsync(entry.spawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
                sender.sendMessage(Component.text("Joueur envoye dans " + entry.id(), NamedTextColor.GREEN));
            }
            default -> showStatus(sender);
        }
    }

    private void showStatus(CommandSender sender) {
        sender.sendMessage(Component.text("=== RegionDispatcher ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Strategie : " + plugin.getStrategy(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Max/region : " + plugin.getMaxPerRegion(), NamedTextColor.GRAY));

        Map<String, Integer> snapshot = plugin.getDispatchManager().snapshot();
        for (Map.Entry<String, Integer> e : snapshot.entrySet()) {
            // Counts at or above the limit show in red: with the default of 50, 50/50 is red and
            // 49/50 is green.
            NamedTextColor color = e.getValue() >= plugin.getMaxPerRegion()
                    ? NamedTextColor.RED : NamedTextColor.GREEN;
            sender.sendMessage(Component.text("  " + e.getKey() + " : ", NamedTextColor.GRAY)
                    .append(Component.text(e.getValue() + "/" + plugin.getMaxPerRegion(), color)));
        }
    }

    @Override
    public @NotNull Collection<String> suggest(@NotNull CommandSourceStack stack, @NotNull String[] args) {
        // Zero or one argument means the first word is still being typed.
        if (args.length <= 1) return List.of("status", "reload", "recount", "send");
        // All online names are returned unfiltered; a typed prefix does not narrow them here.
        if (args.length == 2 && "send".equalsIgnoreCase(args[0]))
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        if (args.length == 3 && "send".equalsIgnoreCase(args[0])) {
            List<String> ids = new ArrayList<>();
            for (RegionEntry r : plugin.getRegionEntries()) ids.add(r.id());
            return ids;
        }
        return List.of();
    }
}
