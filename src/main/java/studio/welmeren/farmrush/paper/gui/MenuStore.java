/*
 * Keeps the menus.yml customizations in one YamlConfiguration and answers every read with the
 * stored value or the MenuScreen default. Each setter goes through write, which changes the
 * in-memory tree and saves the whole file at once. A null value removes the key, so returning to a
 * default leaves no entry behind. If the file exists but cannot be read or parsed, the broken flag
 * makes every write fail without saving, so the unreadable content on disk is never overwritten;
 * only reload clears the flag. Button settings live under the path "screen.buttons.button".
 */
package studio.welmeren.farmrush.paper.gui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.presentation.Menu;

/**
 * Personalización de los menús: filas, títulos, slots, iconos, nombres y
 * descripciones de los botones, leídos de {@code menus.yml} y todos opcionales.
 * Sin personalización se usan los valores de fábrica de {@link MenuScreen}.
 *
 * <p>Estructura (todo opcional):
 * <pre>
 * modes:
 *   rows: 4              # 1..5: filas de la zona viva
 *   title: &lt;gray&gt;...   # reemplaza el nombre del inventario (MiniMessage)
 *   buttons:
 *     bot-toggle:
 *       slot: 26                     # mover
 *       hidden: true                 # ocultar
 *       item: MILK_BUCKET            # icono: referencia de ítem o ítem serializado
 *       name: &lt;gold&gt;Bots      # nombre nuevo, &lt;name&gt; = el de fábrica
 *       lore:                        # descripción nueva
 *         - &lt;default&gt;              # inserta las líneas de fábrica
 *         - Añade mención 1v1.       # líneas MiniMessage sueltas
 * </pre>
 *
 * <p>Si el archivo no se puede leer, se usan los menús de fábrica y no se
 * escribe nada para no perder su contenido.
 */
public final class MenuStore {

    /** Archivo de personalización. */
    public static final String FILE = "menus.yml";

    /** Tope de filas de la zona viva; la fila de navegación va aparte. */
    public static final int MAX_ROWS = 5;

    /** En la lore: inserta en esa posición las líneas de fábrica. */
    public static final String DEFAULT_LINE = "<default>";

    private final File file;
    private final Integrations integrations;
    private final Logger logger;
    /**
     * Replaced as a whole on each reload and never null. A missing or unreadable file leaves an
     * empty tree, so every read falls back to the defaults.
     */
    private YamlConfiguration config = new YamlConfiguration();
    private boolean broken;

    public MenuStore(File file, Integrations integrations, Logger logger) {
        this.file = Objects.requireNonNull(file, "file");
        this.integrations = Objects.requireNonNull(integrations, "integrations");
        this.logger = Objects.requireNonNull(logger, "logger");
        reload();
    }

    /** (Re)lee el archivo desde disco. */
    public void reload() {
        YamlConfiguration fresh = new YamlConfiguration();
        // The flag is cleared first, so a reload after the file has been repaired allows writes
        // again.
        broken = false;
        // A missing file is not treated as broken: the store starts empty and the first write
        // creates the file.
        if (file.exists()) {
            try {
                fresh.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException e) {
                broken = true;
                fresh = new YamlConfiguration();
                logger.log(Level.WARNING, "menus.yml no se puede leer; se usan los menús de fábrica", e);
            }
        }
        this.config = fresh;
    }

    // --- lectura -------------------------------------------------------------

    /** Filas de la zona viva: fábrica salvo personalización (tope {@link #MAX_ROWS}). */
    public int rows(MenuScreen screen) {
        // An absent key reads as 0. Values of 0 or below give DEFAULT_ROWS and larger values are
        // capped, so 9 gives 5 and -2 gives 3.
        int rows = config.getInt(screen.id() + ".rows", 0);
        return rows <= 0 ? MenuScreen.DEFAULT_ROWS : Math.min(MAX_ROWS, rows);
    }

    /** Nombre del inventario: el personalizado o el {@code fallback} de fábrica. */
    public Component title(MenuScreen screen, Component fallback) {
        String title = config.getString(screen.id() + ".title", "");
        // A blank or absent title keeps the fallback. Otherwise the title is parsed as
        // MiniMessage, with <name> replaced by the fallback component.
        return title.isBlank()
                ? fallback
                : integrations.miniMessage(title, Placeholder.component("name", fallback));
    }

    /** Slot del botón, {@code -1} si está oculto o no es un botón conocido sin slot propio. */
    public int slot(MenuScreen screen, String button) {
        // Hidden is checked first, so a hidden button returns -1 even if it has a stored slot.
        if (hidden(screen, button)) {
            return -1;
        }
        MenuScreen.Button def = screen.buttons().get(button);
        // A stored slot overrides the default and is not range-checked here. An unknown button
        // with no stored slot gives -1.
        return config.getInt(path(screen, button) + ".slot", def == null ? -1 : def.slot());
    }

    /** Si el botón está ocultado desde el editor. */
    public boolean hidden(MenuScreen screen, String button) {
        return config.getBoolean(path(screen, button) + ".hidden", false);
    }

    /**
     * Icono personalizado: un {@link ItemStack} guardado en el archivo o una
     * referencia de texto que resuelve {@link Integrations}. Vacío = arte de fábrica.
     */
    public Optional<ItemStack> item(MenuScreen screen, String button) {
        String path = path(screen, button) + ".item";
        Object value = config.get(path);
        if (value instanceof ItemStack stack) {
            // A clone is returned so that callers changing the icon do not change the stack held
            // in the configuration.
            return Optional.of(stack.clone());
        }
        if (value instanceof String reference && !reference.isBlank()) {
            // A text value is resolved by Integrations. The second argument names where the value
            // came from, for example "menus.yml modes.buttons.close.item".
            return integrations.reference(reference, FILE + " " + path);
        }
        return Optional.empty();
    }

    /**
     * Aplica la personalización a un botón: icono personalizado u original,
     * cantidad original, nombre y lore con los cambios en MiniMessage y, si se
     * cambió el icono, el brillo del original.
     */
    public ItemStack decorate(MenuScreen screen, String button, ItemStack original) {
        String path = path(screen, button);
        Optional<ItemStack> custom = item(screen, button);
        String customName = config.getString(path + ".name", "");
        List<String> customLore = config.getStringList(path + ".lore");
        // With no custom icon, name or lore, the same original instance is returned untouched.
        if (custom.isEmpty() && customName.isBlank() && customLore.isEmpty()) {
            return original;
        }
        ItemMeta before = original.getItemMeta();
        // A missing meta or display name gives an empty component, and that is what <name> then
        // inserts.
        Component oldName = before != null && before.hasDisplayName()
                ? before.displayName() : Component.empty();
        List<Component> oldLore = before != null && before.hasLore()
                ? before.lore() : List.<Component>of();

        Component nextName = customName.isBlank()
                ? oldName
                : integrations.miniMessage(customName,
                        Placeholder.component("name", oldName));

        List<Component> nextLore = oldLore;
        if (!customLore.isEmpty()) {
            nextLore = new ArrayList<>();
            for (String line : customLore) {
                // A line that is "<default>" once trimmed, in any case, inserts the default lines
                // at that point. For example, ["A", "<default>"] with default lore [x, y] gives
                // [A, x, y].
                if (DEFAULT_LINE.equalsIgnoreCase(line.trim())) {
                    nextLore.addAll(oldLore);
                } else {
                    nextLore.add(integrations.miniMessage(line,
                            Placeholder.component("name", oldName)));
                }
            }
        }

        // The original amount is kept even when the icon is replaced, and italics are turned off
        // on the name.
        ItemStack result = Menu.button(custom.orElse(original), original.getAmount(),
                nextName.decoration(TextDecoration.ITALIC, false), nextLore);
        // The original's glint is re-applied only when a custom icon replaced it.
        return custom.isPresent() && Menu.hasGlint(original) ? Menu.glint(result) : result;
    }

    // --- escritura -----------------------------------------------------------

    /** Filas de la zona viva, acotadas a 1..{@link #MAX_ROWS}; el valor de fábrica se borra. */
    public boolean setRows(MenuScreen screen, int rows) {
        // Writing the default count deletes the key. Other values are clamped, so 7 is stored as 5
        // and 0 as 1.
        return write(screen.id() + ".rows", rows == MenuScreen.DEFAULT_ROWS
                ? null : Math.max(1, Math.min(MAX_ROWS, rows)));
    }

    /** Título en MiniMessage; texto en blanco vuelve al de fábrica. */
    public boolean setTitle(MenuScreen screen, String title) {
        // A blank title is stored as it is; title treats it as absent and returns the fallback.
        return write(screen.id() + ".title", title);
    }

    /** Icono del botón: una referencia de texto o un {@link ItemStack} completo. */
    public boolean setItem(MenuScreen screen, String button, Object reference) {
        return write(path(screen, button) + ".item", reference);
    }

    /** Nombre en MiniMessage; {@code <name>} inserta el de fábrica. */
    public boolean setName(MenuScreen screen, String button, String name) {
        return write(path(screen, button) + ".name", name);
    }

    /** Líneas MiniMessage; admiten mezclarse con {@code <default>}. */
    public boolean setLore(MenuScreen screen, String button, List<String> lore) {
        return write(path(screen, button) + ".lore", lore);
    }

    /** Oculta o vuelve a mostrar el botón. */
    public boolean setHidden(MenuScreen screen, String button, boolean hidden) {
        // Showing the button deletes the key instead of storing false, since an absent key already
        // reads as not hidden.
        return write(path(screen, button) + ".hidden", hidden ? Boolean.TRUE : null);
    }

    /** Coloca el botón en {@code slot}; si había otro allí, le cede su hueco. */
    public boolean move(MenuScreen screen, String button, int slot) {
        // The button's current slot is passed to whichever button sits on the target. For example,
        // with close at 22 and bot-toggle at 16, move(close, 16) puts bot-toggle at 22 and close
        // at 16. A hidden button has from = -1, so nothing is displaced, and neither is anything
        // in a broken store, whose write refuses.
        int from = slot(screen, button);
        for (String other : screen.buttons().keySet()) {
            if (from >= 0 && !broken && !other.equals(button) && !other.equals("empty")
                    && !other.equals("none") && slot(screen, other) == slot) {
                // These swaps change only memory; the final write saves them in the same file
                // save.
                config.set(path(screen, other) + ".slot", from);
            }
        }
        return write(path(screen, button) + ".slot", slot);
    }

    /**
     * Vuelve de fábrica {@code button} en {@code screen} (o {@code null} para
     * resetear todo el menú): se borra su rama en {@code menus.yml}.
     */
    public boolean reset(MenuScreen screen, String button) {
        // A null button removes the whole screen branch, including rows and title as well as every
        // button.
        return write(button == null ? screen.id() : path(screen, button), null);
    }

    // --- internos ------------------------------------------------------------

    private static String path(MenuScreen screen, String button) {
        return screen.id() + ".buttons." + button;
    }

    private boolean write(String path, Object value) {
        // A broken store returns false before touching the tree or the file.
        if (broken) {
            return false;
        }
        config.set(path, value);
        try {
            // The whole tree is saved on every change, so each edit is on disk at once.
            config.save(file);
            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "No se pudo guardar menus.yml", e);
            return false;
        }
    }
}
