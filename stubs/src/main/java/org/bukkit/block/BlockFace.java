// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF }
