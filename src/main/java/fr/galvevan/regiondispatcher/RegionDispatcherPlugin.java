/*
 * Loads the plugin's settings and region list from config.yml into cached fields. It registers the
 * three listeners, the two admin commands and a repeating async recount on the dispatch manager.
 * Commands and listeners read this state through the getters. regionEntries is a single list that
 * each loadConfig clears and refills in place, so a reference obtained from getRegionEntries sees
 * the new contents. saveRegionToConfig and removeRegionFromConfig only write config.yml; the
 * commands that call them then run loadConfig and a recount to bring the cached list in line with
 * the file.
 */
package fr.galvevan.regiondispatcher;

import fr.galvevan.regiondispatcher.commands.DispatchCommand;
import fr.galvevan.regiondispatcher.commands.RegionSpawnCommand;
import fr.galvevan.regiondispatcher.config.DispatchStrategy;
import fr.galvevan.regiondispatcher.config.RegionEntry;
import fr.galvevan.regiondispatcher.listener.JoinListener;
import fr.galvevan.regiondispatcher.listener.ProtectionListener;
import fr.galvevan.regiondispatcher.listener.VoidListener;
import fr.galvevan.regiondispatcher.region.DispatchManager;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin de dispatching de joueurs vers des régions (spawns) configurées.
 */
public final class RegionDispatcherPlugin extends JavaPlugin {

    private DispatchManager dispatchManager;
    /**
     * Refilled by every loadConfig and then sorted with RegionEntry's own compareTo, so iteration
     * follows that ordering rather than the order of keys in the file.
     */
    private final List<RegionEntry> regionEntries = new ArrayList<>();

    // Config cachée
    private String lobbyWorldName;
    private int maxPerRegion;
    private DispatchStrategy strategy;
    private int defaultRegionSize;
    /**
     * Null when the key is absent from config; regions without their own y-min or y-max then
     * inherit null.
     */
    private Integer defaultYMin;
    private Integer defaultYMax;
    private boolean protectionEnabled;
    private double voidThreshold;

    /**
     * Null until onEnable has run.
     */
    private ScheduledTask recountTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Built before the recount tasks below are scheduled, because their lambdas call it.
        this.dispatchManager = new DispatchManager(this);

        loadConfig();

        Bukkit.getPluginManager().registerEvents(new JoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ProtectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new VoidListener(this), this);

        // The setting is in ticks and is converted at 50 ms per tick: the default of 100 gives
        // 5000 ms, and 0 or a negative value is raised to 1 ms. It is read only here, so a later
        // reload does not change the period.
        long recountIntervalTicks = getConfig().getLong("recount-interval", 100L);
        recountTask = Bukkit.getAsyncScheduler().runAtFixedRate(this,
                task -> dispatchManager.recount(),
                Math.max(1L, recountIntervalTicks * 50L),
                Math.max(1L, recountIntervalTicks * 50L),
                TimeUnit.MILLISECONDS);

        // One-shot recount two seconds after enable, separate from the repeating task.
        Bukkit.getAsyncScheduler().runDelayed(this, task -> dispatchManager.recount(), 2, TimeUnit.SECONDS);

        getLogger().info("[RegionDispatcher] Active — " + regionEntries.size() + " regions, "
                + "max " + maxPerRegion + "/region, strategie " + strategy);
    }

    // Enregistre /dispatch et /regionspawn via le lifecycle Paper
    public RegionDispatcherPlugin() {
        // Commands are registered from the constructor through Paper's lifecycle manager, before
        // onEnable. Each command object keeps this plugin and reads the cached config through its
        // getters when it runs, so reloads take effect without re-registering. The aliases are rd
        // and regiondispatcher for dispatch, and rspawn for regionspawn.
        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> {
                    event.registrar().register("dispatch",
                            "Commandes de dispatch du lobby",
                            List.of("regiondispatcher", "rd"),
                            new DispatchCommand(this));

                    event.registrar().register("regionspawn",
                            "Gestion des spawns de region",
                            List.of("rspawn"),
                            new RegionSpawnCommand(this));
                }
        );
    }

    @Override
    public void onDisable() {
        // Only the repeating recount is cancelled here; the delayed one-shot task is not kept in a
        // field.
        if (recountTask != null) {
            recountTask.cancel();
        }
    }

    public void loadConfig() {
        // Re-reads config.yml from disk, so any getConfig().set not yet saved would be lost; the
        // save methods call saveConfig before callers reload.
        reloadConfig();

        this.lobbyWorldName = getConfig().getString("world", "world");
        this.maxPerRegion = getConfig().getInt("max-per-region", 50);
        this.strategy = DispatchStrategy.fromString(getConfig().getString("strategy", "LEAST_FILLED"));
        this.defaultRegionSize = getConfig().getInt("default-region-size", 200);
        this.defaultYMin = getConfig().contains("default-region-y-min")
                ? getConfig().getInt("default-region-y-min") : null;
        this.defaultYMax = getConfig().contains("default-region-y-max")
                ? getConfig().getInt("default-region-y-max") : null;
        this.protectionEnabled = getConfig().getBoolean("enable-protection", true);
        this.voidThreshold = getConfig().getDouble("void-threshold", -64.0);

        // The list is cleared before the regions section is checked, so a missing section leaves
        // it empty rather than keeping stale entries.
        regionEntries.clear();

        ConfigurationSection regionsSec = getConfig().getConfigurationSection("regions");
        if (regionsSec == null) {
            getLogger().warning("[RegionDispatcher] Aucune region configuree !");
            return;
        }

        // The world is looked up once per load. If it is not loaded, every region falls back to a
        // Location with a null world at 0, 100, 0, even when a spawn section exists.
        World world = Bukkit.getWorld(lobbyWorldName);

        for (String key : regionsSec.getKeys(false)) {
            ConfigurationSection sec = regionsSec.getConfigurationSection(key);
            if (sec == null) continue;

            int priority = sec.getInt("priority", 1);
            int radius = sec.getInt("radius", defaultRegionSize);
            // Integer.valueOf keeps both branches as Integer, so a null default is passed through
            // instead of being unboxed to int, which would throw.
            Integer yMin = sec.contains("y-min") ? Integer.valueOf(sec.getInt("y-min")) : defaultYMin;
            Integer yMax = sec.contains("y-max") ? Integer.valueOf(sec.getInt("y-max")) : defaultYMax;

            ConfigurationSection spawnSec = sec.getConfigurationSection("spawn");
            Location spawnLoc;

            if (spawnSec != null && world != null) {
                spawnLoc = new Location(world,
                        spawnSec.getDouble("x", 0),
                        spawnSec.getDouble("y", 100),
                        spawnSec.getDouble("z", 0),
                        (float) spawnSec.getDouble("yaw", 0),
                        (float) spawnSec.getDouble("pitch", 0));
            } else {
                spawnLoc = world != null ? world.getSpawnLocation() : new Location(null, 0, 100, 0);
            }

            // The config key becomes the region id with its casing unchanged.
            regionEntries.add(new RegionEntry(key, spawnLoc, radius, yMin, yMax, priority));
        }

        Collections.sort(regionEntries);

        getLogger().info("[RegionDispatcher] " + regionEntries.size() + " regions chargees.");
    }

    // --- Sauvegarde une région dans config.yml ---

    public void saveRegionToConfig(String id, Location spawn, int priority) {
        // The id is used as a path segment. Only spawn and priority are written, so radius and y
        // bounds come from the defaults on the next load unless they are already present in the
        // file.
        String basePath = "regions." + id;
        getConfig().set(basePath + ".spawn.x", spawn.getX());
        getConfig().set(basePath + ".spawn.y", spawn.getY());
        getConfig().set(basePath + ".spawn.z", spawn.getZ());
        // Yaw and pitch are widened to double so they are stored the same way loadConfig reads
        // them back with getDouble.
        getConfig().set(basePath + ".spawn.yaw", (double) spawn.getYaw());
        getConfig().set(basePath + ".spawn.pitch", (double) spawn.getPitch());
        getConfig().set(basePath + ".priority", priority);
        saveConfig();
    }

    // --- Supprime une région de config.yml ---

    public void removeRegionFromConfig(String id) {
        // Setting the section to null removes the whole subtree under that id.
        getConfig().set("regions." + id, null);
        saveConfig();
    }

    // --- Getters ---

    public DispatchManager getDispatchManager() { return dispatchManager; }
    /**
     * Returns the live list, not a copy; it changes under callers whenever loadConfig runs.
     */
    public List<RegionEntry> getRegionEntries() { return regionEntries; }
    public String getLobbyWorldName() { return lobbyWorldName; }
    public int getMaxPerRegion() { return maxPerRegion; }
    public DispatchStrategy getStrategy() { return strategy; }
    public int getDefaultRegionSize() { return defaultRegionSize; }
    public boolean isProtectionEnabled() { return protectionEnabled; }
    public double getVoidThreshold() { return voidThreshold; }
}
