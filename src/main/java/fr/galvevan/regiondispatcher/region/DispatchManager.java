/*
 * Keeps a player count per region id and picks the region a newcomer should go to, using the
 * configured strategy among regions still below the maximum. Listeners call increment and
 * decrement as players arrive and leave, and call findBestRegion or findFallbackRegion to choose a
 * target. recount rebuilds every count from the actual player positions in the lobby world. Counts
 * live in a concurrent map of atomic integers so different threads can update them, and a region
 * with no entry counts as zero.
 */
package fr.galvevan.regiondispatcher.region;

import fr.galvevan.regiondispatcher.RegionDispatcherPlugin;
import fr.galvevan.regiondispatcher.config.DispatchStrategy;
import fr.galvevan.regiondispatcher.config.RegionEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Gère le comptage des joueurs par région et choisit où envoyer un arrivant.
 *
 * Folia compatible :
 *   - Compteurs en ConcurrentHashMap<String, AtomicInteger> (thread-safe, lock-free)
 *   - recount() ne touche que les compteurs (aucun player.teleport)
 */
public final class DispatchManager {

    private final RegionDispatcherPlugin plugin;

    // Compteurs thread-safe par région
    private final Map<String, AtomicInteger> playerCounts = new ConcurrentHashMap<>();

    // Index de round-robin
    private final AtomicInteger roundRobinIndex = new AtomicInteger(0);

    public DispatchManager(RegionDispatcherPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ //
    //  Dispatch
    // ------------------------------------------------------------------ //

    /**
     * Retourne la meilleure région disponible selon la stratégie configurée.
     *
     * @return RegionEntry ou null si tout est plein
     */
    public RegionEntry findBestRegion() {
        List<RegionEntry> regions = plugin.getRegionEntries();
        int max = plugin.getMaxPerRegion();
        DispatchStrategy strategy = plugin.getStrategy();

        // Filtrer les régions non pleines
        List<RegionEntry> available = new ArrayList<>();
        for (RegionEntry r : regions) {
            // A region is available while strictly below max: with max 20, a count of 19 qualifies
            // and 20 does not.
            if (getCount(r.id()) < max) {
                available.add(r);
            }
        }
        if (available.isEmpty()) return null;

        return switch (strategy) {
            case LEAST_FILLED -> {
                // The first region with the lowest count wins ties, so with counts 3, 1, 1 the
                // second region is chosen.
                RegionEntry best = null;
                int bestCount = Integer.MAX_VALUE;
                for (RegionEntry r : available) {
                    int c = getCount(r.id());
                    if (c < bestCount) {
                        bestCount = c;
                        best = r;
                    }
                }
                yield best;
            }
            case ROUND_ROBIN -> {
                // The index is taken modulo the current number of available regions: with three
                // available, successive indexes 0, 1, 2, 3 pick positions 0, 1, 2, 0, and when a
                // region fills the rotation shifts over the shorter list.
                int idx = roundRobinIndex.getAndIncrement() % available.size();
                yield available.get(idx);
            }
            case RANDOM -> available.get(ThreadLocalRandom.current().nextInt(available.size()));
        };
    }

    /**
     * Retourne la région de fallback (première définie), sans filtrage de capacité.
     * Utilisé par le void listener comme dernier recours.
     */
    public RegionEntry findFallbackRegion() {
        List<RegionEntry> regions = plugin.getRegionEntries();
        // Returns the first entry in getRegionEntries order whether it is full or not, and null
        // only when no region is configured.
        return regions.isEmpty() ? null : regions.get(0);
    }

    // ------------------------------------------------------------------ //
    //  Compteurs
    // ------------------------------------------------------------------ //

    public int getCount(String regionId) {
        AtomicInteger c = playerCounts.get(regionId);
        // Negative stored values read as zero.
        return c != null ? Math.max(0, c.get()) : 0;
    }

    /** Incrémente le compteur d'une région (thread-safe) */
    public void increment(String regionId) {
        // Creates the counter on first use, so an id never seen before goes from absent to 1.
        playerCounts.computeIfAbsent(regionId, k -> new AtomicInteger(0)).incrementAndGet();
    }

    /** Décrémente le compteur d'une région (thread-safe, plancher à 0) */
    public void decrement(String regionId) {
        AtomicInteger c = playerCounts.get(regionId);
        // Unknown ids are ignored, and a count that drops below zero is set back to 0, so
        // decrementing a zero count leaves it at 0.
        if (c != null && c.decrementAndGet() < 0) {
            c.set(0);
        }
    }

    /**
     * Force un re-comptage réel des joueurs.
     * Itère sur la liste des joueurs du monde lobby
     * et met à jour chaque région.
     * N'appelle pas player.teleport() — lecture seule de position.
     */
    public void recount() {
        World world = Bukkit.getWorld(plugin.getLobbyWorldName());
        if (world == null) return;

        // Réinitialiser à 0 avant de compter
        Map<String, AtomicInteger> newCounts = new HashMap<>();
        for (RegionEntry entry : plugin.getRegionEntries()) {
            newCounts.put(entry.id(), new AtomicInteger(0));
        }

        // Lecture de la liste des joueurs
        for (Player player : world.getPlayers()) {
            for (RegionEntry entry : plugin.getRegionEntries()) {
                // Regions are tested in configured order and the first match wins, so where
                // regions overlap a player counts only toward the earlier one; players outside
                // every region count nowhere.
                if (entry.contains(player.getLocation())) {
                    newCounts.get(entry.id()).incrementAndGet();
                    break; // un joueur appartient à une seule région
                }
            }
        }

        // Mise à jour des compteurs en place, sans vider la map, pour ne pas perdre un
        // increment ou decrement concurrent
        playerCounts.keySet().retainAll(newCounts.keySet());
        newCounts.forEach((id, c) -> playerCounts.computeIfAbsent(id, k -> new AtomicInteger(0)).set(c.get()));
    }

    /**
     * Identifie la région dans laquelle se trouve un joueur.
     * @return l'id de la région, ou null si hors de toutes les régions
     */
    public String findCurrentRegion(Player player) {
        // Doit être appelé depuis le thread de la région du joueur pour accéder
        // à player.getLocation() en sécurité dans Folia
        World world = player.getWorld();
        // A player in any other world is in no region, so leaving from there lowers nothing.
        if (!world.getName().equals(plugin.getLobbyWorldName())) return null;

        // Uses the same first-match order as recount, so the id returned agrees with how recount
        // would count this player.
        for (RegionEntry entry : plugin.getRegionEntries()) {
            if (entry.contains(player.getLocation())) {
                return entry.id();
            }
        }
        return null;
    }

    /**
     * Retourne un snapshot des compteurs.
     */
    public Map<String, Integer> snapshot() {
        // The LinkedHashMap keeps the configured region order; each count is read separately, so
        // the values are not taken at one single instant.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (RegionEntry r : plugin.getRegionEntries()) {
            out.put(r.id(), getCount(r.id()));
        }
        return out;
    }
}
