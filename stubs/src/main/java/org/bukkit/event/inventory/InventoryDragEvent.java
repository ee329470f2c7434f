// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final boolean rightClick;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots;
    private final ItemStack oldCursor;
    private ItemStack newCursor;

    /** slots: raw slot -> the item it will hold. */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = right;
        this.addedItems = slots;
        this.containerSlots = new HashSet<>();
        for (Integer raw : slots.keySet()) containerSlots.add(what.convertSlot(raw));
    }

    public Map<Integer, ItemStack> getNewItems() { return Collections.unmodifiableMap(addedItems); }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }

    /**
     * This stub returns a mutable set, unlike Bukkit, which builds an immutable set of the
     * converted slots.
     */
    public Set<Integer> getInventorySlots() { return containerSlots; }

    public ItemStack getCursor() { return newCursor; }

    public void setCursor(ItemStack newCursor) { this.newCursor = newCursor; }

    public ItemStack getOldCursor() { return oldCursor.clone(); }

    public boolean isRightClick() { return rightClick; }

}
