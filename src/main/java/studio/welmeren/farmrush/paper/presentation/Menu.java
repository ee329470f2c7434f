/*
 * Builds chest-style GUIs whose items and click handlers are regenerated from one filler callback.
 * Each Menu registers itself as its inventory's holder, which lets openMenu recognise it from a
 * player's open view. click runs the Action stored by set for a slot and then calls refresh, which
 * clears items and actions and runs the filler again, so the grid shows whatever the action
 * changed. The static helpers build buttons, panes, progress bars and glint. They use reflection
 * where a method may not exist, so the same code runs either way.
 */
package studio.welmeren.farmrush.paper.presentation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Inventario de menú server-side: una malla de botones. Cada botón se coloca junto con su
 * {@link Action}, y el contenido lo pinta un {@code filler} que se vuelve a ejecutar en cada
 * {@link #refresh()}.
 */
public final class Menu implements InventoryHolder {

    /** Acción de un botón: recibe al jugador y el tipo de click. */
    @FunctionalInterface
    public interface Action {
        void click(Player player, ClickType type);
    }

    private final Inventory inventory;
    private final Consumer<Menu> filler;
    /**
     * Holds only slots given a non-null action. refresh empties it, so the filler has to register
     * the actions again on every pass.
     */
    private final Map<Integer, Action> actions = new HashMap<>();

    /**
     * The inventory has rows * 9 slots, so 3 rows give 27. refresh runs inside the constructor
     * after both fields are assigned, so the filler already sees a usable inventory.
     */
    public Menu(Server server, int rows, String title, Consumer<Menu> filler) {
        this.inventory = createLegacy(server, rows * 9, title);
        this.filler = Objects.requireNonNull(filler, "filler");
        refresh();
    }

    /**
     * Menú con título componente. Si el servidor no admite títulos componente, cae a un
     * título legacy serializado con códigos de sección.
     */
    public Menu(Server server, int rows, Component title, Consumer<Menu> filler) {
        this.inventory = create(server, rows * 9, title);
        this.filler = Objects.requireNonNull(filler, "filler");
        refresh();
    }

    /** Crea el inventario con título componente; si falla, con el título legacy equivalente. */
    private Inventory create(Server server, int size, Component title) {
        // Any RuntimeException or LinkageError from the component overload leads to the legacy
        // path, with the title serialised to section-sign codes.
        try {
            return server.createInventory(this, size, title);
        } catch (RuntimeException | LinkageError ignored) {
            return createLegacy(server, size, LegacyComponentSerializer.legacySection().serialize(title));
        }
    }

    /** Crea el inventario con título legacy (texto con códigos de sección). */
    @SuppressWarnings({"deprecation"})
    private Inventory createLegacy(Server server, int size, String title) {
        return server.createInventory(this, size, title);
    }

    // Métodos resueltos por reflexión una sola vez: pueden no existir en todas las versiones
    // de la API (null si faltan).
    private static final Method GET_TOP_INVENTORY = findMethod(InventoryView.class, "getTopInventory");
    /**
     * Looked up with Boolean.class, so only an overload taking the boxed type matches; glint
     * checks for null before using it.
     */
    private static final Method SET_GLINT_OVERRIDE = findMethod(
            ItemMeta.class, "setEnchantmentGlintOverride", Boolean.class);

    /** Resuelve un método público sin lanzar: {@code null} si no existe. */
    private static Method findMethod(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * ¿Tiene {@code player} un {@link Menu} abierto ahora mismo?
     */
    public static boolean isOpen(Player player) {
        return openMenu(player).isPresent();
    }

    /**
     * El {@link Menu} que {@code player} tiene abierto ahora mismo, o
     * {@link Optional#empty()} si no tiene ninguno (o si no se puede leer el inventario
     * superior en esta versión).
     */
    public static Optional<Menu> openMenu(Player player) {
        // Without getTopInventory no menu is ever reported open; when present, it is invoked on
        // the view through reflection.
        if (GET_TOP_INVENTORY == null) return Optional.empty();
        try {
            Object view = player.getOpenInventory();
            Object top = GET_TOP_INVENTORY.invoke(view);
            // A top inventory with any other holder gives empty. Reflection failures are rethrown
            // as IllegalStateException, unlike a missing method, which gives empty.
            return top instanceof Inventory inv && inv.getHolder() instanceof Menu menu
                    ? Optional.of(menu) : Optional.empty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No se puede leer el inventario abierto", e);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Coloca un botón en {@code slot} con su {@link Action}. {@code null} = solo decoración (no clicable). */
    public void set(int slot, ItemStack stack, Action action) {
        // The item is placed even with a null action, and a slot that already had an action keeps
        // it until the next refresh clears the map.
        inventory.setItem(slot, stack);
        if (action != null) actions.put(slot, action);
    }

    /** Recompone la malla: vacía inventario y acciones y vuelve a ejecutar el filler. */
    public void refresh() {
        // Clearing first gives the filler an empty grid, which fillEmpty needs to tell placed
        // buttons from gaps.
        inventory.clear();
        actions.clear();
        filler.accept(this);
    }

    /** Dispara el botón del {@code slot} y refresca la malla tras el click. */
    public void click(Player player, int slot, ClickType click) {
        var action = actions.get(slot);
        if (action != null) {
            // A slot without an action does nothing and skips the refresh; after an action the
            // whole grid is rebuilt, even if nothing changed.
            action.click(player, click);
            refresh();
        }
    }

    // --- Construcción de botones y marcos -----------------------------------------------------------------------

    /** Botón con icono {@code material} y cantidad {@code amount}. */
    public static ItemStack button(Material material, int amount, Component name, List<Component> lore) {
        return button(new ItemStack(material), amount, name, lore);
    }

    /**
     * Botón a partir de un ítem arbitrario: lo clona y fija cantidad (1..64), nombre y lore
     * sin itálica, ocultando los atributos.
     */
    public static ItemStack button(ItemStack base, int amount, Component name, List<Component> lore) {
        ItemStack item = base.clone();
        // Clamps the amount to 1..64: 0 becomes 1 and 100 becomes 64, so a raw count can size the
        // icon.
        item.setAmount(Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false)); // sin itálica por defecto
            meta.lore(lore.stream().map(l -> l.decoration(TextDecoration.ITALIC, false)).toList());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Panel de relleno por defecto (vidrio naranja). */
    public static ItemStack filler() {
        return pane(Material.ORANGE_STAINED_GLASS_PANE);
    }

    /** Panel oscuro (vidrio marrón). */
    public static ItemStack darkPane() {
        return pane(Material.BROWN_STAINED_GLASS_PANE);
    }

    /** Panel del material dado con nombre vacío. */
    public static ItemStack pane(Material material) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Panel derivado de un ítem dado: lo clona con cantidad 1, nombre vacío y los atributos
     * ocultos.
     */
    public static ItemStack pane(ItemStack source) {
        // Cloning keeps the source stack unchanged, while the copy takes the source's look with an
        // empty name.
        ItemStack stack = source.clone();
        stack.setAmount(1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Rellena con {@link #filler()} los slots [from, to] que aún estén vacíos. */
    public void fillEmpty(int from, int to) {
        fillEmpty(from, to, filler());
    }

    /** Rellena con el {@code pane} dado los slots [from, to] que aún estén vacíos. */
    public void fillEmpty(int from, int to, ItemStack pane) {
        // Clamps to the last slot, so fillEmpty(0, 99) on a 27-slot menu stops at 26; slots
        // already holding an item are kept.
        int last = Math.min(to, inventory.getSize() - 1);
        for (int i = from; i <= last; i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, pane);
            }
        }
    }

    /**
     * Enmarca el menú rellenando solo slots vacíos: la fila superior y los laterales de las
     * filas intermedias con {@code dark}, la fila de navegación con {@code rail} y, en menús
     * de 4 o más filas, del slot 27 al final con {@code dark}.
     */
    public void frameArena(ItemStack dark, ItemStack rail) {
        // With 3 rows: 0..8 dark, sides 9 and 17 dark, and navStart = min(18, 18) = 18, so 18..26
        // rail. With 5 rows the side loop has already darkened 18 and 26, so the rail covers only
        // 19..25, and 27..44 go dark.
        int size = inventory.getSize();
        int rows = size / 9;
        fillEmpty(0, 8, dark);                                  // fila superior
        for (int r = 1; r < rows - 1; r++) {
            int left = r * 9;
            int right = left + 8;
            fillEmpty(left, left, dark);                        // laterales
            fillEmpty(right, right, dark);
        }
        int navStart = Math.min(18, (rows - 1) * 9);            // fila de navegación
        fillEmpty(navStart, navStart + 8, rail);
        if (rows >= 4) {
            fillEmpty(27, size - 1, dark);
        }
    }

    // --- Barra de progreso ---------------------------------------------------------------------------------------

    /** Barra de 8 bloques llenos/vacíos proporcional a {@code current / max}. */
    public static String progressBar(int current, int max) {
        final int total = 8;
        final String full = "▮";
        final String empty = "▯";
        // Rounds to eighths: 3 of 10 gives round(2.4) = 2 full blocks. A max of 0 or less shows
        // all empty, and values above max stop at 8.
        int filled = max <= 0 ? 0 : Math.max(0, Math.min(total, (int) Math.round((double) current * total / max)));
        return full.repeat(filled) + empty.repeat(total - filled);
    }

    /**
     * Indica si {@code stack} brilla: tiene algún encantamiento o el override de brillo
     * ({@code getEnchantmentGlintOverride}) vale {@code true} donde existe.
     */
    public static boolean hasGlint(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        if (meta.hasEnchants()) return true;
        try {
            // The method is looked up on every call; when absent, NoSuchMethodException falls into
            // the catch and gives false.
            return Boolean.TRUE.equals(ItemMeta.class.getMethod("getEnchantmentGlintOverride").invoke(meta));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false; // sin override o fallo leyendo el meta
        }
    }

    /**
     * Hace brillar {@code item}: usa el override de brillo si existe y, si no, añade Mending
     * con los encantamientos ocultos.
     */
    public static ItemStack glint(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Prefers the glint override. If it is absent or the call throws, Mending is added at
        // level 1 with the level check ignored (the true argument), and enchantments are hidden so
        // only the shine shows.
        if (SET_GLINT_OVERRIDE != null) {
            try {
                SET_GLINT_OVERRIDE.invoke(meta, Boolean.TRUE);
                item.setItemMeta(meta);
                return item;
            } catch (ReflectiveOperationException | RuntimeException ignored) { /* cae al truco */ }
        }
        try {
            Enchantment mending = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("mending"));
            if (mending != null) {
                meta.addEnchant(mending, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // El brillo es solo visual: si falla, el ítem se devuelve sin él.
        }
        // The same item passed in is changed and returned, not a copy.
        return item;
    }
}
