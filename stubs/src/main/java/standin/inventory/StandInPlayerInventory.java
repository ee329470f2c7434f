// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off-hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int SIZE = 41, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(SIZE, owner, InventoryType.PLAYER, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    protected int storageSize() { return 36; }

    @Override
    public ItemStack getItemInMainHand() { return items[held] == null ? ItemStack.empty() : items[held]; }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override
    public ItemStack getItemInOffHand() { return items[OFF_HAND] == null ? ItemStack.empty() : items[OFF_HAND]; }

    @Override
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    @Override
    public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the field changes here; the Paper server also sends the new selection to the
        // player's client.
        held = slot;
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(items, 0, 36); }

    @Override
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }

    @Override
    public HumanEntity getHolder() { return owner; }
}
