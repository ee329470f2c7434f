// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    protected BlockFace blockFace;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        this.useItemInHand = Event.Result.DEFAULT;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public boolean hasItem() { return item != null; }

    public boolean hasBlock() { return blockClicked != null; }

    public Block getClickedBlock() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }

    public EquipmentSlot getHand() { return hand; }

    public Event.Result useInteractedBlock() { return useClickedBlock; }

    public void setUseInteractedBlock(Event.Result useInteractedBlock) { this.useClickedBlock = useInteractedBlock; }

    public Event.Result useItemInHand() { return useItemInHand; }

    public void setUseItemInHand(Event.Result useItemInHand) { this.useItemInHand = useItemInHand; }

    /** Cancelled means: the clicked block is not used. */
    @Override
    public boolean isCancelled() { return useInteractedBlock() == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Event.Result.DENY : useInteractedBlock() == Event.Result.DENY ? Event.Result.DEFAULT : useInteractedBlock());
        setUseItemInHand(cancel ? Event.Result.DENY : useItemInHand() == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand());
    }
}
