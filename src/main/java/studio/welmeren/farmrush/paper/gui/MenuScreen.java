/*
 * Defines the fixed set of editable screens, each with its menus.yml key, its icon in the editor
 * list and an ordered map of buttons. The enum constants are built first, and the static block
 * then fills each screen's map through the chained private add and addList calls, so the maps are
 * complete before any outside code can read them. Each Button stores its default slot, which
 * assumes the three-row default layout (slots 0 to 26), and a fallback material for the editor
 * preview. Registration order matters: the editor reverses it, so when two buttons share a slot
 * the one registered earlier is drawn.
 */
package studio.welmeren.farmrush.paper.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

/**
 * Catálogo cerrado de pantallas y botones editables del plugin: cada pantalla
 * con sus botones, su slot de fábrica y un material de respaldo para el editor.
 *
 * <p>Los botones de listas dinámicas se registran con prefijo y número
 * ({@code machine-N}, {@code product-N}, {@code personal-N}) en su orden visible.
 */
public enum MenuScreen {

    MODES("modes", Material.COMPASS),
    FEEDER("feeder", Material.COMPOSTER),
    UPGRADES("upgrades", Material.ANVIL),
    STORAGE("storage", Material.BARREL),
    MARKET("market", Material.EMERALD),
    CONTRACTS("contracts", Material.WRITABLE_BOOK);

    /** Filas de fábrica de todo menú. */
    public static final int DEFAULT_ROWS = 3;

    private final String id;
    private final Material icon;

    /** Un botón editable: id estable, slot de fábrica y arte de respaldo. */
    public record Button(String id, int slot, Material preview) {
    }

    /**
     * A LinkedHashMap keeps registration order. Putting an id that already exists replaces its
     * entry but keeps its first position.
     */
    private final Map<String, Button> buttons = new LinkedHashMap<>();

    static {
        // Runs once, after all six constants exist. Each add returns the same constant, so a
        // screen's buttons can be chained.
        MODES.add("header", 4, Material.COMPASS)
                .add("mode-solo", 10, Material.WHEAT)
                .add("mode-1v1", 11, Material.IRON_SWORD)
                .add("mode-1v1v1", 12, Material.GOLDEN_SWORD)
                .add("mode-2v2", 13, Material.RED_BANNER)
                .add("mode-1v1v1v1", 14, Material.DIAMOND_SWORD)
                .add("divider", 15, Material.ORANGE_STAINED_GLASS_PANE)
                .add("bot-toggle", 16, Material.VILLAGER_SPAWN_EGG)
                .add("difficulty", 20, Material.EXPERIENCE_BOTTLE)
                .add("close", 22, Material.BARRIER);

        FEEDER.add("balance", 4, Material.GOLD_NUGGET)
                .add("feed", 10, Material.WHEAT)
                .add("feed-batch", 11, Material.WHEAT)
                .add("fill", 12, Material.HAY_BLOCK)
                .add("divider", 13, Material.ORANGE_STAINED_GLASS_PANE)
                .add("stats", 14, Material.CLOCK)
                .add("chicken", 15, Material.CHICKEN_SPAWN_EGG)
                .add("upgrades", 16, Material.ANVIL)
                .add("close", 22, Material.BARRIER);

        // machine-1 to machine-4 take slots 0 to 3 of the top row.
        UPGRADES.add("balance", 4, Material.GOLD_NUGGET)
                .addList("machine", 0, 4, Material.SMOKER)
                .add("upgrade-pen", 10, Material.OAK_FENCE)
                .add("upgrade-backpack", 11, Material.LEATHER)
                .add("upgrade-storage", 12, Material.BARREL)
                .add("upgrade-feeder", 13, Material.COMPOSTER)
                .add("upgrade-proximity", 14, Material.IRON_INGOT)
                .add("upgrade-collector", 15, Material.HOPPER)
                .add("back", 18, Material.ARROW)
                .add("close", 22, Material.BARRIER);

        // product-1 to product-5 take slots 12 to 16, so "empty" shares slot 13 with product-2.
        // MenuStore.move never pushes "empty" out of a slot.
        STORAGE.add("balance", 4, Material.GOLD_NUGGET)
                .add("deposit", 10, Material.HOPPER)
                .add("divider", 11, Material.ORANGE_STAINED_GLASS_PANE)
                .addList("product", 12, 5, Material.EGG)
                .add("empty", 13, Material.BARREL)
                .add("close", 22, Material.BARRIER);

        // product-1 to product-7 take slots 10 to 16.
        MARKET.add("balance", 4, Material.GOLD_NUGGET)
                .addList("product", 10, 7, Material.EGG)
                .add("contracts", 26, Material.WRITABLE_BOOK)
                .add("close", 22, Material.BARRIER);

        // personal-1 to personal-5 take slots 10 to 14, so "none" shares slot 13 with personal-4.
        // Like "empty", MenuStore.move never displaces it.
        CONTRACTS.add("balance", 4, Material.GOLD_NUGGET)
                .addList("personal", 10, 5, Material.PAPER)
                .add("divider", 15, Material.LIGHT_BLUE_STAINED_GLASS_PANE)
                .add("global", 16, Material.FILLED_MAP)
                .add("none", 13, Material.PAPER)
                .add("back", 18, Material.ARROW)
                .add("close", 22, Material.BARRIER);
    }

    MenuScreen(String id, Material icon) {
        this.id = id;
        this.icon = icon;
    }

    private MenuScreen add(String button, int slot, Material preview) {
        buttons.put(button, new Button(button, slot, preview));
        return this;
    }

    /** Registra una fila de botones numerados ({@code prefix-1..N}). */
    private MenuScreen addList(String prefix, int firstSlot, int count, Material preview) {
        // Numbering starts at 1 while slots start at firstSlot: ("product", 10, 7) gives product-1
        // at 10 through product-7 at 16.
        for (int i = 0; i < count; i++) {
            add(prefix + "-" + (i + 1), firstSlot + i, preview);
        }
        return this;
    }

    /** Clave de esta pantalla dentro de {@code menus.yml}. */
    public String id() {
        return id;
    }

    /** Icono de esta pantalla en la lista del editor. */
    public Material icon() {
        return icon;
    }

    /** Sus botones en orden de registro. */
    public Map<String, Button> buttons() {
        // A read-only view, so code outside this enum cannot change the catalog after the static
        // block has run.
        return Collections.unmodifiableMap(buttons);
    }

    /** Resuelve el parámetro del comando; vacío si no hay tal pantalla. */
    public static Optional<MenuScreen> parse(String text) {
        // The match ignores case, so "MODES" finds MODES. A null argument matches nothing and
        // gives an empty result.
        for (MenuScreen screen : values()) {
            if (screen.id.equalsIgnoreCase(text)) {
                return Optional.of(screen);
            }
        }
        return Optional.empty();
    }
}
