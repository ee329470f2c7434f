// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;

/** A fixed registry of keyed values. */
public final class KeyedRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    private KeyedRegistry(String keys, Function<NamespacedKey, T> make) {
        for (String k : keys.split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(k);
            values.put(key, make.apply(key));
        }
    }

    @Override
    public T get(NamespacedKey key) { return values.get(key); }

    @Override
    public Iterator<T> iterator() { return values.values().iterator(); }

    public static Registry<Enchantment> enchantments() {
        return new KeyedRegistry<>("protection fire_protection feather_falling blast_protection projectile_protection "
                + "respiration aqua_affinity thorns depth_strider frost_walker binding_curse soul_speed swift_sneak sharpness "
                + "smite bane_of_arthropods knockback fire_aspect looting sweeping_edge efficiency silk_touch unbreaking fortune "
                + "power punch flame infinity luck_of_the_sea lure loyalty impaling riptide channeling multishot quick_charge "
                + "piercing density breach wind_burst mending vanishing_curse",
                key -> new Enchantment(key, maxLevel(key.getKey())) { });
    }

    /**
     * Impaling falls to the default 3 and breach gets 5 here, while the game caps them at 5 and 4.
     */
    private static int maxLevel(String k) {
        return switch (k) {
            case "sharpness", "smite", "bane_of_arthropods", "efficiency", "power", "density", "breach" -> 5;
            case "protection", "fire_protection", "blast_protection", "projectile_protection", "feather_falling", "piercing" -> 4;
            case "mending", "silk_touch", "infinity", "flame", "aqua_affinity", "channeling", "multishot", "binding_curse", "vanishing_curse" -> 1;
            case "knockback", "punch", "fire_aspect", "frost_walker" -> 2;
            default -> 3;
        };
    }

    public static Registry<Villager.Profession> professions() {
        return new KeyedRegistry<>("none armorer butcher cartographer cleric farmer fisherman fletcher leatherworker "
                + "librarian mason nitwit shepherd toolsmith weaponsmith", Profession::new);
    }

    private record Profession(NamespacedKey getKey) implements Villager.Profession {
    }
}
