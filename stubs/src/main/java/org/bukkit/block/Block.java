// Stand-in for the Paper API's org.bukkit.block.Block: only its world is read.
package org.bukkit.block;

import org.bukkit.World;

public final class Block {

    private final World world;

    public Block(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
