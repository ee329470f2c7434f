// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private ItemStack mainHandItem;
    private ItemStack offHandItem;
    private boolean cancel;

    /** The items each hand will hold after the swap. */
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem, ItemStack offHandItem) {
        super(player);
        this.mainHandItem = mainHandItem;
        this.offHandItem = offHandItem;
    }

    public ItemStack getMainHandItem() { return mainHandItem; }

    public void setMainHandItem(ItemStack item) { this.mainHandItem = item; }

    public ItemStack getOffHandItem() { return offHandItem; }

    public void setOffHandItem(ItemStack item) { this.offHandItem = item; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
