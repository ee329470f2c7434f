// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;

import standin.KeyedRegistry;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = KeyedRegistry.enchantments();
    Registry<Villager.Profession> VILLAGER_PROFESSION = KeyedRegistry.professions();

    T get(NamespacedKey key);
}
