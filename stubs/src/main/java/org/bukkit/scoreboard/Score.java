// Stand-in for the Paper server API, written for this project.
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();

    Objective getObjective();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void resetScore();
}
