// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public interface Chicken extends Ageable {
}
