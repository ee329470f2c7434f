// Stand-in for the Paper server API, written for this project.
package org.bukkit.scoreboard;

public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
