// Stand-in for the Paper server API, written for this project.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    /** IllegalArgumentException when the name is taken. */
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Set<Objective> getObjectives();

    Set<String> getEntries();

    void resetScores(String entry);

    void clearSlot(DisplaySlot slot);
}
