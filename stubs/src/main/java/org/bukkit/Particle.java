// Stand-in for the Paper API's org.bukkit.Particle: the particles the plug-in draws.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, FLAME
}
