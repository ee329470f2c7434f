// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

import standin.StandInDataContainer;

/** Item meta with value equality; serialized with names and lore as Adventure JSON. */
public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private StandInDataContainer pdc = new StandInDataContainer();

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
                && glint == null && pdc.isEmpty();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component displayName) { this.displayName = displayName; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    @Override
    public boolean hasEnchants() { return !enchants.isEmpty(); }

    @Override
    public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) { List.of(itemFlags).forEach(flags::remove); }

    @Override
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }

    @Override
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    @Override
    public boolean hasEnchantmentGlintOverride() { return glint != null; }

    @Override
    public Boolean getEnchantmentGlintOverride() { return glint; }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) { this.glint = override; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta c = (StandInItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The persistent data container is not written to this map, so deserialize gives back a meta
     * with an empty container, while Bukkit's item meta serialization keeps that data.
     */
    public Map<String, Object> serialize() {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", json.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(json::serialize).toList());
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getKey().toString(), v));
            map.put("enchants", e);
        }
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (glint != null) map.put("enchantment-glint-override", glint);
        return map;
    }

    public static StandInItemMeta deserialize(Map<String, Object> map) {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        StandInItemMeta m = new StandInItemMeta();
        if (map.get("display-name") != null) m.displayName = json.deserialize(map.get("display-name").toString());
        if (map.get("lore") instanceof List<?> l) m.lore = new ArrayList<>(l.stream().map(o -> json.deserialize(String.valueOf(o))).toList());
        if (map.get("custom-model-data") instanceof Number n) m.customModelData = n.intValue();
        if (map.get("enchants") instanceof Map<?, ?> e) {
            e.forEach((k, v) -> {
                Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(k)));
                if (ench != null && v instanceof Number n) m.enchants.put(ench, n.intValue());
            });
        }
        if (map.get("flags") instanceof List<?> f) f.forEach(o -> m.flags.add(ItemFlag.valueOf(String.valueOf(o))));
        if (map.get("enchantment-glint-override") instanceof Boolean b) m.glint = b;
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.customModelData, customModelData) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && Objects.equals(m.glint, glint) && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, flags, glint, pdc); }

    @Override
    public String toString() { return "ItemMeta" + serialize(); }
}
