// Stand-in for the Paper server API, written for this project.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
