// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
}
