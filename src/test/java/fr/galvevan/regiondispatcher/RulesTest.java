/*
 * Checks the rules beneath the jobs in smaller steps: how config.yml is read with its defaults and
 * ordered by priority, which points RegionEntry.contains accepts, how strategy names parse, what
 * ROUND_ROBIN and RANDOM pick in DispatchManager.findBestRegion, and the replies of /regionspawn
 * to bad input. Tests needing a running server start it through ServerTest; the geometry and
 * strategy-name tests build their objects directly.
 */
package fr.galvevan.regiondispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.galvevan.regiondispatcher.config.DispatchStrategy;
import fr.galvevan.regiondispatcher.config.RegionEntry;
import fr.galvevan.regiondispatcher.region.DispatchManager;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Les règles sur lesquelles reposent les jobs : lecture de la config, régions, stratégies, erreurs. */
class RulesTest extends ServerTest {

    @Test
    void loadConfigReadsDefaultsRegionKeysAndPriorityOrder() throws Exception {
        // Region b is written first but has priority 2, so a, with priority 1, comes first once
        // loaded.
        write("""
                default-region-size: 30
                default-region-y-min: 0
                regions:
                  b:
                    priority: 2
                    radius: 5
                    y-min: 10
                    y-max: 20
                    spawn: {x: 1, y: 2, z: 3, yaw: 90, pitch: 45}
                  a:
                    priority: 1
                """);
        start();
        // Keys absent from the file fall back to world, 50, LEAST_FILLED, protection on and a void
        // threshold of -64.
        assertEquals(List.of("world", 50, DispatchStrategy.LEAST_FILLED, true, -64.0), List.of(plugin.getLobbyWorldName(),
                plugin.getMaxPerRegion(), plugin.getStrategy(), plugin.isProtectionEnabled(), plugin.getVoidThreshold()));
        RegionEntry a = plugin.getRegionEntries().get(0);
        RegionEntry b = plugin.getRegionEntries().get(1);
        // a sets nothing itself: radius comes from default-region-size 30, y-min from
        // default-region-y-min 0, the spawn y is 64 and y-max stays null.
        assertEquals(List.of("a", 30, 0, 64.0), List.of(a.id(), a.radius(), a.yMin(), a.spawnLocation().getY()));
        assertNull(a.yMax());
        assertEquals(List.of(5, 10, 20, 1.0, 90f, 45f), List.of(b.radius(), b.yMin(), b.yMax(),
                b.spawnLocation().getX(), b.spawnLocation().getYaw(), b.spawnLocation().getPitch()));
        // A config with no regions reloads to an empty list, and a join then finds the lobby full.
        write("world: world\n");
        run("/dispatch reload");
        assertEquals(List.of(), plugin.getRegionEntries());
        run("join alice");
        assertEquals(List.of("Le lobby est complet !"), player("alice").messages);
    }

    @Test
    void regionIsASquareColumnWithOptionalHeightBoundsInItsWorld() {
        World world = new World("w");
        RegionEntry open = new RegionEntry("r", new Location(world, 0, 64, 0), 10, null, null, 1);
        // Radius 10 around 0, 0 without height bounds: x and z may reach 10 and -10 inclusive at
        // any y, while 10.5 or -10.5 is out.
        assertTrue(open.contains(new Location(world, 10, -500, -10)));
        assertFalse(open.contains(new Location(world, 10.5, 64, 0)));
        assertFalse(open.contains(new Location(world, 0, 64, -10.5)));
        // A separate World instance, even with the same name, is outside, and so is a location
        // with no world.
        assertFalse(open.contains(new Location(new World("w"), 0, 64, 0)));
        assertFalse(open.contains(new Location(null, 0, 64, 0)));
        RegionEntry bounded = new RegionEntry("r", new Location(world, 0, 64, 0), 10, 60, 70, 1);
        // With y-min 60 and y-max 70 both bounds are inclusive; 59.9 and 70.1 fall out.
        assertTrue(bounded.contains(new Location(world, 0, 60, 0)));
        assertTrue(bounded.contains(new Location(world, 0, 70, 0)));
        assertFalse(bounded.contains(new Location(world, 0, 59.9, 0)));
        assertFalse(bounded.contains(new Location(world, 0, 70.1, 0)));
    }

    @Test
    void strategyNamesIgnoreCaseAndFallBackToLeastFilled() {
        // Parsing ignores case; an unknown name or null gives LEAST_FILLED.
        assertEquals(DispatchStrategy.ROUND_ROBIN, DispatchStrategy.fromString("round_robin"));
        assertEquals(DispatchStrategy.RANDOM, DispatchStrategy.fromString("Random"));
        assertEquals(DispatchStrategy.LEAST_FILLED, DispatchStrategy.fromString("bogus"));
        assertEquals(DispatchStrategy.LEAST_FILLED, DispatchStrategy.fromString(null));
    }

    @Test
    void roundRobinTakesRegionsInTurnAmongThoseNotFull() throws Exception {
        // Cap 2: spawn1 at 1 is not full so the turn starts there, then spawn2; findBestRegion
        // itself counts nothing, so once spawn1 is raised to 2 it is skipped and spawn2 comes
        // twice running; with both at 2 the result is null.
        start("strategy: LEAST_FILLED", "strategy: ROUND_ROBIN", "max-per-region: 50", "max-per-region: 2");
        DispatchManager manager = plugin.getDispatchManager();
        manager.increment("spawn1");
        assertEquals("spawn1", manager.findBestRegion().id());
        assertEquals("spawn2", manager.findBestRegion().id());
        manager.increment("spawn1");
        assertEquals("spawn2", manager.findBestRegion().id());
        assertEquals("spawn2", manager.findBestRegion().id());
        manager.increment("spawn2");
        manager.increment("spawn2");
        assertNull(manager.findBestRegion());
    }

    @Test
    void randomPicksOnlyRegionsNotFull() throws Exception {
        start("strategy: LEAST_FILLED", "strategy: RANDOM", "max-per-region: 50", "max-per-region: 1");
        plugin.getDispatchManager().increment("spawn1");
        // With spawn1 full at cap 1, all twenty draws must land on spawn2.
        for (int i = 0; i < 20; i++) assertEquals("spawn2", plugin.getDispatchManager().findBestRegion().id());
    }

    @Test
    void failedTeleportLeavesPlayerInPlaceUncountedAndUntold() throws Exception {
        // With the lobby set to a world named lobby, the join and the fall both end in a failed
        // teleport: alice gets no message, stays at y -100 and neither region counts her.
        start("world: world", "world: lobby");
        run("join alice lobby", "move alice 0 -100 0");
        assertEquals(List.of(), player("alice").messages);
        assertEquals(-100.0, y("alice"));
        assertEquals(Map.of("spawn1", 0, "spawn2", 0), counts());
    }

    @Test
    void regionspawnChecksArgumentsRegionAndSender() throws Exception {
        start();
        // Each missing name and unknown region gets its reply, and the console is refused show;
        // alice's welcome takes index 0, hence subList(1, 6).
        run("join alice", "op alice", "as alice /regionspawn add", "as alice /regionspawn tp",
                "as alice /regionspawn tp nowhere", "as alice /regionspawn show", "as alice /regionspawn show nowhere",
                "/regionspawn show spawn1", "/regionspawn remove");
        assertEquals(List.of("Usage: /regionspawn add <nom>", "Usage: /regionspawn tp <nom>", "Region inconnue.",
                "Usage: /regionspawn show <nom>", "Region inconnue."), player("alice").messages.subList(1, 6));
        assertEquals(List.of("Reservee aux joueurs.", "Usage: /regionspawn remove <nom>"), console());
    }
}
