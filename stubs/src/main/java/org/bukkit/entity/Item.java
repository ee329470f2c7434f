// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    void setPickupDelay(int delay);

    void setCanMobPickup(boolean canMobPickup);

    boolean canMobPickup();

    void setUnlimitedLifetime(boolean unlimited);

    boolean isUnlimitedLifetime();
}
