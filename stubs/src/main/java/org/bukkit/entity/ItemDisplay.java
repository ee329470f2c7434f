// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);
}
