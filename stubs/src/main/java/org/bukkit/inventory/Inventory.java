// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    InventoryType getType();

    /** Null when the slot is empty. */
    ItemStack getItem(int index);

    /** Null (or air) empties the slot. */
    void setItem(int index, ItemStack item);

    /** Adds the items, merging into similar stacks first; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A new array; empty slots are null. */
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(org.bukkit.Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear(int index);

    void clear();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();
}
