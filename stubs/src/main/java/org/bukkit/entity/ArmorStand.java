// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);

    boolean isVisible();

    void setMarker(boolean marker);

    boolean isMarker();
}
