// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH, DISPENSER, HOPPER;

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
