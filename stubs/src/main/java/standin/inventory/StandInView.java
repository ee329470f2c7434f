// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots: the top inventory first, then the viewer's storage 9-35 and hotbar 0-8. The player's own
 * crafting view has 5 crafting slots, then armour (5-8), storage (9-35), hotbar (36-44), off-hand (45).
 */
public final class StandInView implements InventoryView {
    private final StandInInventory top;
    private final StandInPlayerInventory bottom;
    private final HumanEntity player;
    private final Component title;

    public StandInView(StandInInventory top, StandInPlayerInventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public boolean isCrafting() { return top.getType() == InventoryType.CRAFTING; }

    @Override
    public StandInInventory getTopInventory() { return top; }

    @Override
    public StandInPlayerInventory getBottomInventory() { return bottom; }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public InventoryType getType() { return top.getType(); }

    @Override
    public Component title() { return title; }

    @Override
    public String getTitle() { return LegacyComponentSerializer.legacySection().serialize(title); }

    @Override
    public int countSlots() { return isCrafting() ? 46 : top.getSize() + 36; }

    @Override
    public Inventory getInventory(int rawSlot) {
        // Any raw slot outside 0 to countSlots()-1 gives null in this stub, but Bukkit throws
        // IllegalArgumentException for out-of-range slots other than -999 and -1.
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        if (isCrafting()) {
            if (raw <= 8) return 39 - (raw - 5);
            if (raw <= 35) return raw;
            return raw <= 44 ? raw - 36 : StandInPlayerInventory.OFF_HAND;
        }
        int s = raw - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }

    public InventoryType.SlotType slotType(int raw) {
        if (getInventory(raw) == null) return InventoryType.SlotType.OUTSIDE;
        if (raw >= top.getSize() && convertSlot(raw) < 9) return InventoryType.SlotType.QUICKBAR;
        return isCrafting() && raw >= 5 && raw <= 8 ? InventoryType.SlotType.ARMOR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null) inv.setItem(convertSlot(slot), item);
    }

    @Override
    public ItemStack getCursor() { return player.getItemOnCursor(); }

    @Override
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    @Override
    public void close() { player.closeInventory(); }

    private ItemStack cursor() {
        ItemStack c = getCursor();
        return c == null || c.isEmpty() ? null : c;
    }

    /** The action a click would perform. */
    public InventoryAction actionFor(int raw, ClickType click) {
        ItemStack current = getItem(raw), cursor = cursor();
        // In this stub every click outside the view drops the whole cursor, while Bukkit reports a
        // right click outside as DROP_ONE_CURSOR.
        if (getInventory(raw) == null) return cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR;
        return switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case DOUBLE_CLICK -> cursor == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
            case LEFT -> cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                    : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_HALF)
                    : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
            // Number-key, drop, middle and off-hand-swap clicks all give UNKNOWN in this stub,
            // where the server reports actions such as HOTBAR_SWAP, DROP_ONE_SLOT or CLONE_STACK.
            default -> InventoryAction.UNKNOWN;
        };
    }

    /** Performs a click nobody cancelled: pick up, place, swap, move to the other inventory or gather. */
    public void apply(int raw, ClickType click) {
        Inventory inv = getInventory(raw);
        // A click outside the view changes nothing in this stub, whereas the server drops the
        // cursor into the world.
        if (inv == null) return;
        int slot = convertSlot(raw);
        ItemStack current = inv.getItem(slot) == null ? null : inv.getItem(slot).clone();
        ItemStack cursor = cursor() == null ? null : cursor().clone();
        switch (actionFor(raw, click)) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == top ? bottom : top;
                // Shift-clicks in the player's own crafting view do nothing in this stub, whereas
                // the server moves the stack between hotbar and storage or onto the armour slots.
                if (other == top && isCrafting()) return;
                var left = other.addItem(current);
                inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            case PICKUP_ALL -> {
                setCursor(current);
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(half);
                current.setAmount(current.getAmount() - half);
                inv.setItem(slot, current);
                setCursor(taken);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = current == null ? 0 : current.getAmount();
                int want = click == ClickType.RIGHT ? 1 : cursor.getAmount();
                int moved = Math.min(want, cursor.getMaxStackSize() - have);
                ItemStack placed = cursor.clone();
                placed.setAmount(have + moved);
                inv.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                inv.setItem(slot, cursor);
                setCursor(current);
            }
            case COLLECT_TO_CURSOR -> {
                for (Inventory from : new Inventory[]{top, bottom}) {
                    for (int i = 0; i < from.getSize() && cursor.getAmount() < cursor.getMaxStackSize(); i++) {
                        ItemStack s = from.getItem(i);
                        if (s == null || !s.isSimilar(cursor)) continue;
                        int moved = Math.min(s.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + moved);
                        s.setAmount(s.getAmount() - moved);
                        if (s.getAmount() <= 0) from.setItem(i, null);
                    }
                }
                setCursor(cursor);
            }
            default -> {
            }
        }
    }
}
