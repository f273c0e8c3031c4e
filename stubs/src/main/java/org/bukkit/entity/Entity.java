// Stand-in for the Paper API's org.bukkit.entity.Entity: what a damage event is about.
package org.bukkit.entity;

import org.bukkit.World;

public interface Entity {
    World getWorld();
}
