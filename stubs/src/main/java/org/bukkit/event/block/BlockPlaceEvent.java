// Stand-in for the Paper API's org.bukkit.event.block.BlockPlaceEvent: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public final class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Block block) {
        super(block);
    }
}
