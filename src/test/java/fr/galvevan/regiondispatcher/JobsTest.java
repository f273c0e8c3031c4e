/*
 * Drives the whole plug-in end to end: each test boots a fresh server through ServerTest.start,
 * optionally after text replacements in the bundled config.yml, then feeds it console lines (join,
 * move, quit, op, as, break, place, damage, tab and slash commands) and checks positions, chat,
 * console output and the region counts from DispatchManager.snapshot. The default config these
 * tests rely on has two regions, spawn1 at x 1000 with radius 200 and spawn2 at x -1000 with
 * radius 100, a cap of 50 and LEAST_FILLED. Several tests sleep on real time because recounts and
 * outlines run on the async scheduler's threads.
 */
package fr.galvevan.regiondispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Un test par job de ../shared/jobs.md, joué par la console du serveur comme un admin et des joueurs. */
class JobsTest extends ServerTest {

    @Test
    void startWritesConfigAndLogsAndRegistersCommands() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler is attached only around start() and removed in finally, so logging from
        // later tests never reaches this list.
        Logger.getLogger("RegionDispatcher").addHandler(handler);
        try {
            start();
        } finally {
            Logger.getLogger("RegionDispatcher").removeHandler(handler);
        }
        assertTrue(Files.exists(config()));
        // The enable line must report both regions, the cap of 50 and the strategy read from the
        // default config.
        assertTrue(log.contains("[RegionDispatcher] Active — 2 regions, max 50/region, strategie LEAST_FILLED"));
        run("/rd", "/rspawn list");
        // console() keeps every line, so index 0 is the /rd header and index 5 is the first line
        // of /rspawn list, because /rd printed five lines (header, strategy, cap, one per region);
        // this shows both aliases reach their commands.
        assertEquals("=== RegionDispatcher ===", console().get(0));
        assertEquals("=== Regions (2) ===", console().get(5));
    }

    @Test
    void recountRunsPeriodicallyUntilStop() throws Exception {
        // Replacing 100 by 1 makes the recount fire within the 300 ms sleep, which resets the
        // manual increment to the real count, 0, since nobody is online.
        start("recount-interval: 100", "recount-interval: 1");
        plugin.getDispatchManager().increment("spawn1");
        Thread.sleep(300);
        assertEquals(0, plugin.getDispatchManager().getCount("spawn1"));
        // After stop the periodic task must be gone: the second increment survives another 300 ms
        // and reads 1.
        run("stop");
        plugin.getDispatchManager().increment("spawn1");
        Thread.sleep(300);
        assertEquals(1, plugin.getDispatchManager().getCount("spawn1"));
    }

    @Test
    void joinSendsToLeastFilledRegionInLobbyOnly() throws Exception {
        start();
        // Both regions start at 0, so alice takes spawn1 (x 1000) and bob spawn2 (x -1000) because
        // spawn1 now holds 1; carol joins the nether, stays at world spawn x 0, gets no message
        // and is not counted.
        run("join alice", "join bob", "join carol nether");
        assertEquals(1000.0, x("alice"));
        assertEquals(-1000.0, x("bob"));
        assertEquals(List.of("Bienvenue dans spawn1 (1/50) !"), player("alice").messages);
        assertEquals(Map.of("spawn1", 1, "spawn2", 1), counts());
        assertEquals(0.0, x("carol"));
        assertEquals(List.of(), player("carol").messages);
    }

    @Test
    void quitLowersTheCountNeverBelowZero() throws Exception {
        start();
        run("join alice", "join bob", "quit bob");
        assertEquals(Map.of("spawn1", 1, "spawn2", 0), counts());
        // Decrementing at 0 must stay at 0 rather than reach -1, which the following increment
        // landing on 1 proves.
        plugin.getDispatchManager().decrement("spawn2");
        plugin.getDispatchManager().increment("spawn2");
        assertEquals(1, plugin.getDispatchManager().getCount("spawn2"));
    }

    @Test
    void voidFallIsRescuedOnceEveryTwoSeconds() throws Exception {
        // Cap 1 per region: alice joins spawn1, falls to y -100 and is rescued to spawn2 at x
        // -1000, her count moving with her.
        start("max-per-region: 50", "max-per-region: 1");
        run("join alice", "move alice 1000 -100 0");
        assertEquals(-1000.0, x("alice"));
        assertEquals(Map.of("spawn1", 0, "spawn2", 1), counts());
        // dan fills spawn1, so both regions are full: bob stays at world spawn with the full-lobby
        // message, and y -10 is above the default void threshold of -64, so nothing happens.
        run("join dan", "join bob", "move bob 0 -10 0");
        assertEquals(List.of("Le lobby est complet !"), player("bob").messages);
        assertEquals(-10.0, y("bob"));
        // Below the threshold bob is rescued even though every region is full: he lands on
        // spawn1's spawn at x 1000, y 64, with velocity and fall distance zeroed, and spawn1
        // counts 2.
        run("move bob 5 -100 5");
        assertEquals(1000.0, x("bob"));
        assertEquals(64.0, y("bob"));
        assertEquals(new Vector(0, 0, 0), player("bob").velocity);
        assertEquals(0f, player("bob").fallDistance);
        assertEquals(Map.of("spawn1", 2, "spawn2", 1), counts());
        // A second fall right away falls inside the two-second wait and is ignored, and carol in
        // the nether is never rescued, so both stay at y -100.
        run("move bob 0 -100 0", "join carol nether", "move carol 0 -100 0");
        assertEquals(-100.0, y("bob"));
        assertEquals(-100.0, y("carol"));
    }

    @Test
    void lobbyIsProtectedOnlyThereAndWhileEnabled() throws Exception {
        start();
        run("join alice", "join bob nether");
        // run returns the server's reply to the last line, which here tells whether the event
        // ended cancelled.
        assertEquals("break alice 1 64 1: cancelled", run("break alice 1 64 1"));
        assertEquals("place alice 1 64 1: cancelled", run("place alice 1 64 1"));
        assertEquals("damage alice 4: cancelled", run("damage alice 4"));
        // bob is in the nether, where protection does not reach.
        assertEquals("break bob 1 64 1: not cancelled", run("break bob 1 64 1"));
        assertEquals("damage bob 4: not cancelled", run("damage bob 4"));
        // The flag change in config.yml only counts after /dispatch reload.
        edit("enable-protection: true", "enable-protection: false");
        run("/dispatch reload");
        assertEquals("place alice 1 64 1: not cancelled", run("place alice 1 64 1"));
    }

    @Test
    void recountRunsTwoSecondsAfterEnable() throws Exception {
        start();
        run("join alice");
        plugin.getDispatchManager().increment("spawn2");
        // The first recount comes about two seconds after enable: after 2.3 s the extra spawn2
        // increment is gone while alice keeps spawn1 at 1.
        Thread.sleep(2300);
        assertEquals(Map.of("spawn1", 1, "spawn2", 0), counts());
    }

    @Test
    void statusShowsEachRegionCountAlsoForUnknownSubcommand() throws Exception {
        start();
        run("join alice", "/dispatch status");
        List<String> status = List.of("=== RegionDispatcher ===", "Strategie : LEAST_FILLED", "Max/region : 50",
                "  spawn1 : 1/50", "  spawn2 : 0/50");
        assertEquals(status, console());
        // Clearing the shared console list lets the second comparison start again at index 0.
        console().clear();
        run("/dispatch bogus");
        assertEquals(status, console());
    }

    @Test
    void reloadRereadsConfigAndRecounts() throws Exception {
        start();
        edit("max-per-region: 50", "max-per-region: 7");
        plugin.getDispatchManager().increment("spawn1");
        // After the reload reply come the status header, strategy and cap, so index 4 is spawn1,
        // showing both the new cap 7 and a recount that dropped the fake increment.
        run("/dispatch reload", "/dispatch");
        assertEquals("RegionDispatcher recharge.", console().get(0));
        assertEquals("  spawn1 : 0/7", console().get(4));
    }

    @Test
    void recountCommandCountsFirstRegionWhereRegionsOverlap() throws Exception {
        // Only spawn2's radius reads 100, so spawn2 grows to 5000 and covers x 1000 too: alice
        // stands in spawn1 and spawn2 and is counted in spawn1 only, bob at x -1000 lies outside
        // spawn1's 800..1200, and the fake spawn2 increment is dropped, giving 1 and 1.
        start("radius: 100", "radius: 5000");
        run("join alice", "join bob");
        plugin.getDispatchManager().increment("spawn2");
        run("/dispatch recount");
        assertEquals("Recomptage effectue.", console().get(0));
        assertEquals(List.of("  spawn1 : 1/50", "  spawn2 : 1/50"), console().subList(4, 6));
    }

    @Test
    void sendTeleportsToRegionOrSaysWhyNot() throws Exception {
        start();
        // Region names match whatever the case (SPAWN2 works); a missing argument, an offline
        // player and an unknown region each get their own reply and leave alice at spawn2.
        run("join alice", "/dispatch send alice SPAWN2", "/dispatch send alice", "/dispatch send zoe spawn1",
                "/dispatch send alice nowhere");
        assertEquals(-1000.0, x("alice"));
        assertEquals(List.of("Joueur envoye dans spawn2", "Usage: /dispatch send <joueur> <region>",
                "Joueur non trouve.", "Region inconnue."), console());
    }

    @Test
    void addCreatesRegionAtPlayerOrMovesExistingOne() throws Exception {
        start();
        // alice must be op for /regionspawn; "as alice" runs the command as her, standing at 10 70
        // 20, which becomes the new region's spawn with priority 3.
        run("join alice", "op alice", "move alice 10 70 20", "as alice /regionspawn add arena");
        ConfigurationSection arena = plugin.getConfig().getConfigurationSection("regions.arena");
        assertEquals(List.of(10.0, 70.0, 20.0, 3), List.of(arena.getDouble("spawn.x", 0),
                arena.getDouble("spawn.y", 0), arena.getDouble("spawn.z", 0), arena.getInt("priority")));
        // Her messages start with the join welcome, so the creation reply is at index 1.
        assertEquals("Region 'arena' creee.", player("alice").messages.get(1));
        // Adding an existing name typed in another case moves spawn1's spawn to her position but
        // keeps its key, its place in the order and its priority 1.
        run("as alice /regionspawn add Spawn1");
        assertEquals(List.of("spawn1", "spawn2", "arena"), List.copyOf(plugin.getConfig().getConfigurationSection("regions").getKeys(false)));
        assertEquals(10.0, plugin.getConfig().getDouble("regions.spawn1.spawn.x", 0));
        assertEquals(1, plugin.getConfig().getInt("regions.spawn1.priority"));
        assertEquals("Spawn de 'spawn1' mis a jour.", player("alice").messages.get(4));
        // The console is refused add because the region is placed at the sender's position.
        run("as alice /regionspawn add bad.name", "/regionspawn add console");
        assertEquals("Nom invalide (lettres, chiffres, _ et - seulement).", player("alice").messages.get(7));
        assertEquals(List.of("Reservee aux joueurs (pour utiliser ta position)."), console());
    }

    @Test
    void removeDeletesRegionWhateverTheCaseTyped() throws Exception {
        start();
        // Removal matches SPAWN1 whatever the case, and del works as remove; spawn2 then becomes
        // the first entry.
        run("/regionspawn remove SPAWN1", "/regionspawn del nowhere");
        assertFalse(plugin.getConfig().contains("regions.spawn1"));
        assertEquals("spawn2", plugin.getRegionEntries().get(0).id());
        assertEquals(List.of("Region 'spawn1' supprimee.", "Region inconnue."), console());
    }

    @Test
    void listShowsEachRegionOrAHint() throws Exception {
        start();
        run("join alice", "/regionspawn list");
        // Each line shows count/cap, the spawn as whole numbers and the radius.
        assertEquals(List.of("=== Regions (2) ===", "  spawn1 [1/50] @ 1000, 64, 0 (rayon 200)",
                "  spawn2 [0/50] @ -1000, 64, 0 (rayon 100)"), console());
        // With no regions left the last line is a hint instead of a list.
        run("/regionspawn remove spawn1", "/regionspawn remove spawn2", "/regionspawn list");
        assertEquals("Aucune region. Utilise /regionspawn add <nom>.", console().get(console().size() - 1));
    }

    @Test
    void tpTeleportsPlayersOnly() throws Exception {
        start();
        // Only a player can be teleported, so the console's teleport alias gets a refusal while
        // alice lands on spawn2.
        run("join alice", "op alice", "as alice /regionspawn tp spawn2", "/regionspawn teleport spawn1");
        assertEquals(-1000.0, x("alice"));
        assertEquals("Tp au spawn de spawn2.", player("alice").messages.get(1));
        assertEquals(List.of("Reservee aux joueurs."), console());
    }

    @Test
    void showDrawsTheOutlineUntilThePlayerLeaves() throws Exception {
        start();
        run("join alice", "op alice");
        PrintStream stdout = System.out;
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        // Particles show up as lines printed to System.out, so stdout is captured here and
        // restored in finally.
        System.setOut(new PrintStream(drawn, true));
        try {
            run("as alice /regionspawn show spawn2");
            Thread.sleep(300);
            String[] lines = drawn.toString().split("\n");
            // One drawing of spawn2 is four sides of 80 villager points; the corner -1100, -100 is
            // the spawn x -1000 and z 0 each minus radius 100, and five flames mark the spawn
            // itself.
            assertEquals(4 * 80, List.of(lines).stream().filter(l -> l.contains("HAPPY_VILLAGER")).count());
            assertTrue(drawn.toString().contains("HAPPY_VILLAGER -1100.0 64.0 -100.0"));
            assertTrue(drawn.toString().contains("FLAME -1000.0 64.0 0.0 x5"));
            run("quit alice");
            drawn.reset();
            Thread.sleep(1100);
            // After alice quits, 1.1 s without any particle output shows the drawing task ended.
            assertFalse(drawn.toString().contains("particle"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    void regionspawnReloadRereadsConfig() throws Exception {
        start();
        edit("radius: 100", "radius: 42");
        run("/regionspawn reload");
        assertEquals(List.of("Config rechargee."), console());
        // Only spawn2's radius reads 100, so after reload the second entry has radius 42.
        assertEquals(42, plugin.getRegionEntries().get(1).radius());
    }

    @Test
    void regionspawnAloneOrUnknownShowsUsage() throws Exception {
        start();
        run("/regionspawn", "/regionspawn bogus");
        // Both commands print the same seven-line help, so there are 14 lines and the second
        // header sits at index 7.
        assertEquals(14, console().size());
        assertEquals("=== /regionspawn ===", console().get(7));
    }

    @Test
    void tabSuggestsSubcommandsThenPlayersThenRegions() throws Exception {
        start();
        run("join alice", "join bob");
        // tab returns the suggestions as text: subcommands, then online players, then region ids,
        // for labels and aliases alike.
        assertEquals("[status, reload, recount, send]", run("tab /dispatch "));
        assertEquals("[alice, bob]", run("tab /dispatch send "));
        assertEquals("[spawn1, spawn2]", run("tab /rd send alice "));
        assertEquals("[add, remove, list, tp, show, reload]", run("tab /regionspawn "));
        assertEquals("[spawn1, spawn2]", run("tab /rspawn del "));
    }

    @Test
    void nonOpIsRefused() throws Exception {
        start();
        // bob is not op, so both commands are refused and spawn1 stays in the config.
        run("join bob", "as bob /dispatch reload", "as bob /regionspawn remove spawn1");
        assertEquals(List.of("Bienvenue dans spawn1 (1/50) !", "Permission refusee.", "Permission refusee."),
                player("bob").messages);
        assertTrue(plugin.getConfig().contains("regions.spawn1"));
    }
}
