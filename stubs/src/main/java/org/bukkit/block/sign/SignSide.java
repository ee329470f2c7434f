// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {
    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);
}
