// Stand-in for the Paper API's org.bukkit.util.Vector: a velocity.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
}
