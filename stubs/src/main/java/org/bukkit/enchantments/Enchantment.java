// Stand-in for the Paper server API, written for this project.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    private final NamespacedKey key;
    private final int maxLevel;

    protected Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public int getMaxLevel() { return maxLevel; }

    /**
     * Every enchantment starts at level 1 in this stub, unlike Bukkit, where the start level is
     * abstract and each enchantment supplies its own.
     */
    public int getStartLevel() { return 1; }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
