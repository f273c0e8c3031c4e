/*
 * Describes one region as a square column around a spawn point with optional height bounds, and
 * tests whether a location lies inside it; entries compare by priority.
 */
package fr.galvevan.regiondispatcher.config;

import org.bukkit.Location;

public record RegionEntry(
    String id,
    Location spawnLocation,
    int radius,
    Integer yMin,
    Integer yMax,
    int priority
) implements Comparable<RegionEntry> {

    public boolean contains(Location loc) {
        if (loc == null || spawnLocation == null) return false;
        if (loc.getWorld() == null || spawnLocation.getWorld() == null) return false;
        if (!loc.getWorld().equals(spawnLocation.getWorld())) return false;

        double dx = Math.abs(loc.getX() - spawnLocation.getX());
        double dz = Math.abs(loc.getZ() - spawnLocation.getZ());
        // The test is a square, not a circle: with radius 10, a point 10 blocks off on both X and
        // Z is still inside, while 10.5 on either axis is not.
        if (dx > radius || dz > radius) return false;

        // A null bound leaves that side open, so with neither bound set any height matches.
        if (yMin != null && loc.getY() < yMin) return false;
        if (yMax != null && loc.getY() > yMax) return false;

        return true;
    }

    @Override
    public int compareTo(RegionEntry o) {
        // Ascending order, so a lower priority value sorts first.
        return Integer.compare(this.priority, o.priority);
    }
}
