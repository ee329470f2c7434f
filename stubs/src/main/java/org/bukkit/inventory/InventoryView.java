// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Raw slots number the top inventory first, then the viewer's storage (9-35) and hotbar (0-8). */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    String getTitle();

    void setItem(int slot, ItemStack item);

    ItemStack getItem(int slot);

    void setCursor(ItemStack item);

    ItemStack getCursor();

    /** The inventory a raw slot belongs to; null for OUTSIDE. */
    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    int countSlots();

    void close();
}
