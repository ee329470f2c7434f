// Stand-in for the Paper server API, written for this project.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();

    Component displayName();

    void displayName(Component displayName);

    Criteria getTrackedCriteria();

    Scoreboard getScoreboard();

    void unregister();

    void setDisplaySlot(DisplaySlot slot);

    DisplaySlot getDisplaySlot();

    Score getScore(String entry);

    void numberFormat(NumberFormat format);

    NumberFormat numberFormat();
}
