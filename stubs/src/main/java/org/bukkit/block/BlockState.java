// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    Location getLocation();

    boolean update();

    boolean update(boolean force);

    /** Writes the snapshot back; false when the block changed type and force is false. */
    boolean update(boolean force, boolean applyPhysics);
}
