// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.scoreboard;

import org.bukkit.scoreboard.Criteria;

public record StandInCriteria(String getName) implements Criteria {
    @Override
    public boolean isReadOnly() { return !getName.equals("dummy") && !getName.equals("trigger"); }
}
