// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.scoreboard;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Text;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);

    /** The main scoreboard and fresh ones. */
    public static final class Manager implements ScoreboardManager {
        private final StandInScoreboard main = new StandInScoreboard();

        @Override
        public Scoreboard getMainScoreboard() { return main; }

        @Override
        public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
    }

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (name.length() > 32767) throw new IllegalArgumentException("The name '" + name + "' is longer than the limit of 32767 characters");
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj o = new Obj(name, criteria, displayName == null ? Component.text(name) : displayName);
        objectives.put(name, o);
        return o;
    }

    @Override
    public synchronized Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public synchronized Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

    @Override
    public synchronized Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }

    @Override
    public synchronized Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        objectives.values().forEach(o -> entries.addAll(o.scores.keySet()));
        return entries;
    }

    @Override
    public synchronized void resetScores(String entry) { objectives.values().forEach(o -> o.scores.remove(entry)); }

    @Override
    public synchronized void clearSlot(DisplaySlot slot) { slots.remove(slot); }

    /** "title" then "entry: score" lines, highest score first; empty when no sidebar. */
    public synchronized List<String> sidebar() {
        Obj o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) return List.of();
        List<String> lines = new java.util.ArrayList<>();
        lines.add(Text.plain(o.displayName));
        o.scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()).thenComparing(Map.Entry.comparingByKey()))
                .forEach(e -> lines.add(Text.plainLegacy(e.getKey()) + ": " + e.getValue()));
        return lines;
    }

    private final class Obj implements Objective {
        final String name;
        final Criteria criteria;
        final Map<String, Integer> scores = new LinkedHashMap<>();
        Component displayName;
        NumberFormat format;
        boolean registered = true;

        Obj(String name, Criteria criteria, Component displayName) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public String getName() { check(); return name; }

        @Override
        public Component displayName() { check(); return displayName; }

        @Override
        public void displayName(Component displayName) { check(); this.displayName = displayName; }

        @Override
        public Criteria getTrackedCriteria() { check(); return criteria; }

        @Override
        public Scoreboard getScoreboard() { return StandInScoreboard.this; }

        @Override
        public void unregister() {
            check();
            synchronized (StandInScoreboard.this) {
                registered = false;
                objectives.remove(name);
                slots.values().removeIf(o -> o == this);
            }
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            synchronized (StandInScoreboard.this) {
                slots.values().removeIf(o -> o == this);
                if (slot != null) slots.put(slot, this);
            }
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            check();
            synchronized (StandInScoreboard.this) {
                return slots.entrySet().stream().filter(e -> e.getValue() == this).map(Map.Entry::getKey).findFirst().orElse(null);
            }
        }

        @Override
        public Score getScore(String entry) {
            check();
            return new Score() {
                @Override
                public String getEntry() { return entry; }

                @Override
                public Objective getObjective() { return Obj.this; }

                @Override
                public int getScore() {
                    check();
                    synchronized (StandInScoreboard.this) {
                        return scores.getOrDefault(entry, 0);
                    }
                }

                @Override
                public void setScore(int score) {
                    check();
                    synchronized (StandInScoreboard.this) {
                        scores.put(entry, score);
                    }
                }

                @Override
                public boolean isScoreSet() {
                    // Unlike the server's scores, isScoreSet and resetScore skip the registration
                    // check in this stub, so they still work after the objective is unregistered.
                    synchronized (StandInScoreboard.this) {
                        return scores.containsKey(entry);
                    }
                }

                @Override
                public void resetScore() {
                    synchronized (StandInScoreboard.this) {
                        scores.remove(entry);
                    }
                }
            };
        }

        @Override
        public void numberFormat(NumberFormat format) { check(); this.format = format; }

        @Override
        public NumberFormat numberFormat() { check(); return format; }
    }
}
