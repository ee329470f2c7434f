// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.inventory.StandInItemMeta;

/**
 * This stub never checks whether a meta suits the material and setItemMeta always returns true,
 * unlike Bukkit, which returns false for meta that does not apply to the item's type.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        if (stack.meta != null) this.meta = stack.meta.clone();
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = Objects.requireNonNull(type, "type"); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy of the meta (a new empty one when none was set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandInItemMeta m)) throw new IllegalArgumentException("Unsupported item meta " + itemMeta.getClass());
        meta = m.clone();
        return true;
    }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StandInItemMeta metaOrNull() { return meta == null || meta.isEmpty() ? null : meta; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) throw new IllegalArgumentException("unknown item type " + args.get("type"));
        ItemStack stack = new ItemStack(type, args.get("amount") instanceof Number n ? n.intValue() : 1);
        if (args.get("meta") instanceof Map<?, ?> m) stack.meta = StandInItemMeta.deserialize((Map<String, Object>) m);
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
