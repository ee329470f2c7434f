// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
