// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** 41 slots: 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off-hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** 0-8 */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    ItemStack[] getStorageContents();

    ItemStack[] getArmorContents();

    @Override
    HumanEntity getHolder();
}
