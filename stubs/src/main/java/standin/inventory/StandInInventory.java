// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of what is set; getItem hands out the stored stack itself, as Bukkit's mirrors do. */
public class StandInInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(int size, InventoryHolder holder, InventoryType type, Component title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.title = title;
    }

    /** A chest: size a multiple of 9 from 9 to 54. */
    public static StandInInventory chest(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(size, holder, InventoryType.CHEST, title);
    }

    public Component title() { return title; }

    @Override
    public int getSize() { return items.length; }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item.clone(); }

    /** Slots addItem may fill. */
    protected int storageSize() { return items.length; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (items[s] != null && items[s].isSimilar(item) && items[s].getAmount() < max) {
                    int moved = Math.min(amount, max - items[s].getAmount());
                    items[s].setAmount(items[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (items[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    items[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        for (ItemStack i : items) if (i != null && i.getType() == material) return true;
        return false;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack i : items) if (i != null) return false;
        return true;
    }

    @Override
    public void clear(int index) { items[index] = null; }

    @Override
    public void clear() { Arrays.fill(items, null); }

    @Override
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    public void addViewer(HumanEntity e) { if (!viewers.contains(e)) viewers.add(e); }

    public void removeViewer(HumanEntity e) { viewers.remove(e); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    /**
     * Iterates a copy of the slot array taken at this call, so slots set or cleared later are not
     * seen and no slot can be set through it; Bukkit's inventory iterator reads each slot as it
     * advances and supports set.
     */
    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    /** "slot 13: EMERALD x1 \"Name\"" for each non-empty slot. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null) lines.add("slot " + i + ": " + describe(items[i]));
        return lines;
    }

    public static String describe(ItemStack item) {
        var meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + standin.Text.plain(meta.displayName()) + "\"" : "";
        return item.getType() + " x" + item.getAmount() + name;
    }
}
