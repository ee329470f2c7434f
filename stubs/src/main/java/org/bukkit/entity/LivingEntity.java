// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);
}
