/*
 * Rebuilds the player's 36 main inventory slots from a snapshot of their carried goods on every
 * call. Each product count is split into stacks of at most that item's maximum size, in snapshot
 * order, and fills the slots from the first one on. Unused slots are cleared. The class is only a
 * static helper and keeps no state.
 */
package studio.welmeren.farmrush.paper.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.paper.hook.Integrations;

/** Mirrors a player's carried goods into their real inventory. */
final class BackpackView {
    /**
     * Never instantiated; only the static method is used.
     */
    private BackpackView() {
    }

    static void show(Player player, GoodsContainer carried, Integrations integrations) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<ProductKey, Integer> entry : carried.snapshot().entrySet()) {
            int left = entry.getValue();
            // For example, 150 of a product whose icon stacks to 64 becomes stacks of 64, 64 and
            // 22.
            while (left > 0) {
                ItemStack stack = FarmMenus.icon(integrations, entry.getKey());
                stack.setAmount(Math.min(left, stack.getMaxStackSize()));
                left -= stack.getAmount();
                stacks.add(stack);
            }
        }
        PlayerInventory inventory = player.getInventory();
        // Only slots 0-35, leaving armour and offhand untouched; slots are only rewritten when they differ.
        for (int slot = 0; slot < 36; slot++) {
            // Slots past the last stack get null and are cleared; stacks past slot 35 are not
            // shown.
            ItemStack wanted = slot < stacks.size() ? stacks.get(slot) : null;
            ItemStack current = inventory.getItem(slot);
            // Air is treated as empty, so an empty slot equals a null wanted stack and is not
            // rewritten.
            if (current != null && current.getType().isAir()) {
                current = null;
            }
            if (!Objects.equals(wanted, current)) {
                inventory.setItem(slot, wanted);
            }
        }
    }
}
