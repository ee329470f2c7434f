// Stand-in for the Paper server API, written for this project.
package io.papermc.paper.scoreboard.numbers;

/** How a sidebar shows score numbers. */
public interface NumberFormat {
    static NumberFormat blank() { return Blank.INSTANCE; }

    enum Blank implements NumberFormat { INSTANCE }
}
