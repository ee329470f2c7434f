/*
 * Builds the in-game menu editor as three linked inventory views: a list of screens, a layout grid
 * for one screen, and a detail view for one button. Every click handler calls a MenuStore mutator,
 * which saves at once, and report shows the result in the action bar. Moving to another view is
 * always scheduled through later, so it runs on the next main-thread tick and not inside the
 * current click handler. Text values are not typed into the inventory: suggest closes it and puts
 * a prefilled command in the player's chat box.
 */
package studio.welmeren.farmrush.paper.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.paper.presentation.Menu;
import studio.welmeren.farmrush.paper.presentation.Messages;

/**
 * Editor in-game de los menús ({@code menus.yml}): permite recolocar,
 * renombrar, ocultar y cambiar el icono de los botones de cada pantalla.
 * Cada cambio se guarda al momento a través de {@link MenuStore}.
 *
 * <p>Los valores de texto se introducen con comandos que el editor propone en
 * el chat: {@code title}, {@code item}, {@code name} y {@code lore}.
 */
public final class MenuEditor {

    /** Prefijo del comando que el editor propone al pulsar un botón. */
    private static final String COMMAND = "/farmrush admin gui ";

    private final Plugin plugin;
    private final MenuStore store;

    public MenuEditor(Plugin plugin, MenuStore store) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.store = Objects.requireNonNull(store, "store");
    }

    public MenuStore store() {
        return store;
    }

    /** Pantalla principal del editor. */
    public void open(Player player) {
        // The single-row list puts one entry per MenuScreen from slot 1 onward, so the six screens
        // fill slots 1 to 6.
        show(player, new Menu(player.getServer(), 1, Messages.text("editor.title"), menu -> {
            int slot = 1;
            for (MenuScreen screen : MenuScreen.values()) {
                menu.set(slot++, button(new ItemStack(screen.icon()),
                                Messages.text("editor.screen", "menu", screen.id()),
                                List.of(Messages.text("editor.screen-info"))),
                        (p, c) -> later(() -> open(p, screen)));
            }
        }));
    }

    /** Vista de colocación de una pantalla. */
    public void open(Player player, MenuScreen screen) {
        // Botón seleccionado para mover; el siguiente clic izquierdo en una
        // celda lo coloca allí.
        String[] selected = new String[]{null};

        // One row more than the screen's live rows, so the extra bottom row can hold the
        // navigation and hidden-button controls.
        show(player, new Menu(player.getServer(), store.rows(screen) + 1,
                Messages.text("editor.layout-title", "menu", screen.id()), menu -> {
            // The number of slots in the live zone. For example, 3 live rows make a 36-slot
            // inventory, so size is 27 and the navigation row is slots 27 to 35.
            int size = menu.getInventory().getSize() - 9;

            // Celdas vacías de la zona viva: sueltan aquí el botón seleccionado.
            for (int i = 0; i < size; i++) {
                int slot = i;
                // Every live cell first gets an empty item whose handler drops the selected button
                // there. Cells that hold a button are overwritten later in this builder.
                menu.set(slot, null, (p, c) -> {
                    if (selected[0] != null) {
                        report(p, store.move(screen, selected[0], slot));
                        selected[0] = null;
                    }
                });
            }

            // Los botones ocultos o fuera de la zona viva se listan en la fila
            // de navegación, de size + 3 a size + 7.
            int hiddenSlot = size + 3;
            List<String> ids = new ArrayList<>(screen.buttons().keySet());
            // Al revés: si dos botones comparten slot, queda el registrado antes.
            Collections.reverse(ids);

            for (String id : ids) {
                // Returns -1 for a hidden button. A stored slot beyond the current live zone also
                // fails the range check, for example slot 26 after the rows are cut to 2 (size
                // 18), and that button is listed in the navigation row.
                int slot = store.slot(screen, id);
                if (slot >= 0 && slot < size) {
                    ItemStack icon = button(preview(screen, id),
                            Messages.text("editor.button", "button", id),
                            List.of(Messages.text("editor.slot", "slot", slot),
                                    Messages.text("editor.left-move"),
                                    Messages.text("editor.right-edit")));
                    if (id.equals(selected[0])) {
                        Menu.glint(icon);
                    }
                    // Right-click opens the button's detail view. A left-click selects the button,
                    // clicking the same one again clears the selection, and clicking a different
                    // one moves the selected button here; store.move sends this button to the
                    // selected one's old slot.
                    menu.set(slot, icon, (p, c) -> {
                        if (c.isRightClick()) {
                            later(() -> open(p, screen, id));
                        } else if (selected[0] == null) {
                            selected[0] = id;
                        } else if (selected[0].equals(id)) {
                            selected[0] = null;
                        } else {
                            report(p, store.move(screen, selected[0], slot));
                            selected[0] = null;
                        }
                    });
                } else if (hiddenSlot < size + 8) {
                    menu.set(hiddenSlot++, button(preview(screen, id),
                                    Messages.text("editor.button", "button", id),
                                    List.of(Messages.text("editor.hidden"),
                                            Messages.text("editor.right-edit"))),
                            (p, c) -> later(() -> open(p, screen, id)));
                }
            }

            // Back returns to the screen list; the three slots after size hold back, set title and
            // rows.
            menu.set(size, button(new ItemStack(Material.ARROW), Messages.text("menu.back"),
                    List.of()), (p, c) -> later(() -> open(p)));
            menu.set(size + 1, button(new ItemStack(Material.NAME_TAG),
                    Messages.text("editor.set-title"), List.of()),
                    (p, c) -> suggest(p, "title " + screen.id() + " "));
            menu.set(size + 2, button(new ItemStack(Material.LADDER),
                            Messages.text("editor.rows", "rows", store.rows(screen)),
                            List.of(Messages.text("editor.rows-info"))),
                    (p, c) -> {
                        // Cycles the row count from 1 to MAX_ROWS: 3 gives 4, and 5 wraps to 1.
                        // The view is then reopened so it is rebuilt at the new height.
                        report(p, store.setRows(screen, store.rows(screen) % MenuStore.MAX_ROWS + 1));
                        later(() -> open(p, screen));
                    });
            menu.set(size + 8, button(new ItemStack(Material.TNT),
                            Messages.text("editor.reset-menu"),
                            List.of(Messages.text("editor.reset-menu-info"))),
                    (p, c) -> {
                        // Only a shift-click resets, and passing a null button clears the whole
                        // screen branch in menus.yml.
                        if (c.isShiftClick()) {
                            report(p, store.reset(screen, null));
                            later(() -> open(p, screen));
                        }
                    });
        }));
    }

    /** Detalle de un botón: icono, nombre, descripción, ocultación y reseteo. */
    public void open(Player player, MenuScreen screen, String id) {
        // The screen id and button id used as arguments of the suggested commands, for example
        // "modes bot-toggle".
        String target = screen.id() + " " + id;

        show(player, new Menu(player.getServer(), 3,
                Messages.text("editor.button", "button", id), menu -> {

            // Slot 4 shows the button as decorate renders it, with the custom name and lore. It
            // has no click handler.
            menu.set(4, store.decorate(screen, id, button(preview(screen, id),
                    Messages.text("editor.button", "button", id), List.of())), null);

            menu.set(10, button(new ItemStack(Material.ITEM_FRAME),
                            Messages.text("editor.item-hand"),
                            List.of(Messages.text("editor.item-hand-info"))),
                    (p, c) -> report(p, setFromHand(p, screen, id)));
            menu.set(11, button(new ItemStack(Material.WRITABLE_BOOK),
                    Messages.text("editor.item-reference"),
                    List.of(Messages.text("editor.item-reference-info"))),
                    (p, c) -> suggest(p, "item " + target + " "));
            menu.set(12, button(new ItemStack(Material.NAME_TAG),
                    Messages.text("editor.name"), List.of()),
                    (p, c) -> suggest(p, "name " + target + " "));
            menu.set(13, button(new ItemStack(Material.PAPER),
                    Messages.text("editor.lore"),
                    List.of(Messages.text("editor.lore-info"))),
                    (p, c) -> suggest(p, "lore " + target + " "));

            // The hidden state is read once when the view is built. The toggle in slot 14 writes
            // the opposite of that value.
            boolean hidden = store.hidden(screen, id);
            menu.set(14, button(new ItemStack(hidden ? Material.GRAY_DYE : Material.LIME_DYE),
                            Messages.text(hidden ? "editor.show" : "editor.hide"), List.of()),
                    (p, c) -> report(p, store.setHidden(screen, id, !hidden)));
            menu.set(16, button(new ItemStack(Material.TNT),
                    Messages.text("editor.reset-button"), List.of()),
                    (p, c) -> report(p, store.reset(screen, id)));
            menu.set(22, button(new ItemStack(Material.ARROW),
                    Messages.text("menu.back"), List.of()), (p, c) -> later(() -> open(p, screen)));
        }));
    }

    /**
     * Pone como icono del botón una copia (cantidad 1) del objeto de la mano
     * principal. Devuelve si se pudo guardar.
     */
    public boolean setFromHand(Player player, MenuScreen screen, String id) {
        // Air or an empty hand gives a chat message and false, so nothing is written.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            player.sendMessage(Messages.chat("editor.empty-hand"));
            return false;
        }
        // The clone is made so that setAmount(1) does not shrink the stack the player is holding.
        // The whole ItemStack is stored, not a text reference.
        ItemStack copy = held.clone();
        copy.setAmount(1);
        return store.setItem(screen, id, copy);
    }

    // --- ayudas ------------------------------------------------------------

    /** Icono para mostrar un botón: el personalizado si lo hay, si no el de fábrica. */
    private ItemStack preview(MenuScreen screen, String id) {
        // Requires id to be a registered button of screen, because the fallback looks it up in
        // screen.buttons() without a null check. Every caller here passes an id taken from that
        // map.
        return store.item(screen, id)
                .orElseGet(() -> new ItemStack(screen.buttons().get(id).preview()));
    }

    private static ItemStack button(ItemStack base, Component name, List<Component> lore) {
        // Every editor button is drawn with an amount of 1.
        return Menu.button(base, 1, name, lore);
    }

    private static void report(Player player, boolean saved) {
        player.sendActionBar(Messages.chat(saved ? "editor.saved" : "editor.save-failed"));
    }

    /**
     * Cierra el inventario y propone en el chat un comando rellenado para que
     * el jugador complete el valor.
     */
    private void suggest(Player player, String arguments) {
        // For example, arguments "name modes close " put "/farmrush admin gui name modes close "
        // in the chat box when the message is clicked, and the player only types the value.
        later(() -> {
            player.closeInventory();
            player.sendMessage(Messages.chat("editor.type-command")
                    .clickEvent(ClickEvent.suggestCommand(COMMAND + arguments)));
        });
    }

    private static void show(Player player, Menu menu) {
        player.openInventory(menu.getInventory());
    }

    /** Ejecuta la tarea en el siguiente tick del hilo principal. */
    private void later(Runnable task) {
        // Runs on the main thread one tick later, so inventories are closed and opened after the
        // current click has been handled.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
