// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public enum EntityType { PLAYER, VILLAGER, CHICKEN, ARMOR_STAND, TEXT_DISPLAY, ITEM_DISPLAY, INTERACTION, ITEM }
