// Stand-in for the Paper server API, written for this project.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = create("dummy");

    String getName();

    boolean isReadOnly();

    static Criteria create(String name) {
        return new standin.scoreboard.StandInCriteria(name);
    }
}
