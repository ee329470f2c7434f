// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public interface Interaction extends Entity {
    float getInteractionWidth();

    void setInteractionWidth(float width);

    float getInteractionHeight();

    void setInteractionHeight(float height);

    boolean isResponsive();

    void setResponsive(boolean response);
}
