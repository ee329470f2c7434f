/*
 * Routes clicks in plugin menus to their buttons. A menu is recognised by its inventory holder.
 * Every click and drag while a Menu is the top inventory is cancelled, so no item moves in or out
 * of it, the player's own inventory included. A click on one of the menu's own slots then runs
 * that slot's action with the real click type, even on an empty slot. The DOUBLE_CLICK that
 * follows a second left click is ignored, because the LEFT before it already pressed the button.
 */
package studio.welmeren.farmrush.paper.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import studio.welmeren.farmrush.paper.presentation.Menu;

/**
 * Clics en los menús del plugin: se cancelan siempre y se entregan al botón pulsado.
 */
public final class MenuListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the view's top inventory, which a Menu creates with itself as holder.
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots below the menu size are the menu's own; the rest belong to the player.
        if (event.getClick() == ClickType.DOUBLE_CLICK || slot < 0 || slot >= menu.getInventory().getSize()) {
            return;
        }
        if (event.getWhoClicked() instanceof Player player) {
            menu.click(player, slot, event.getClick());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
        }
    }
}
