/*
 * Fixed transition table for match phases, built once in a static block and queried through two
 * static methods. Every MatchState has an entry, so lookups on a non-null state always find a set.
 * The only loop runs WAITING → COUNTDOWN → STARTING → RUNNING → FINISHING → ENDING → RESETTING →
 * WAITING. COUNTDOWN can fall back to WAITING, and DISABLED is entered and left only through
 * WAITING.
 */
package studio.welmeren.farmrush.core.match;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Grafo de transiciones de la partida. Pura y total: cualquier par (origen, destino) que no figure
 * aquí es ilegal, incluido el salto directo WAITING → RUNNING (la cuenta atrás es obligatoria).
 */
public final class MatchStateMachine {

    /**
     * An EnumMap keyed by state. It is filled only in the static block and never changes
     * afterwards.
     */
    private static final Map<MatchState, Set<MatchState>> ALLOWED =
            new EnumMap<>(MatchState.class);

    static {
        ALLOWED.put(MatchState.WAITING, EnumSet.of(MatchState.COUNTDOWN, MatchState.DISABLED));
        ALLOWED.put(MatchState.COUNTDOWN, EnumSet.of(MatchState.WAITING, MatchState.STARTING));
        ALLOWED.put(MatchState.STARTING, EnumSet.of(MatchState.RUNNING));
        ALLOWED.put(MatchState.RUNNING, EnumSet.of(MatchState.FINISHING));
        ALLOWED.put(MatchState.FINISHING, EnumSet.of(MatchState.ENDING));
        ALLOWED.put(MatchState.ENDING, EnumSet.of(MatchState.RESETTING));
        ALLOWED.put(MatchState.RESETTING, EnumSet.of(MatchState.WAITING));
        ALLOWED.put(MatchState.DISABLED, EnumSet.of(MatchState.WAITING));
    }

    private MatchStateMachine() {}

    /** ¿Es {@code from → to} una transición definida? */
    public static boolean isAllowed(MatchState from, MatchState to) {
        // A null from makes the map lookup return null and the call throw NullPointerException. A
        // null to simply yields false.
        return ALLOWED.get(from).contains(to);
    }

    /** Estados válidos desde {@code from}. */
    public static Set<MatchState> successors(MatchState from) {
        // Returns an unmodifiable copy, so callers cannot alter the shared table through the
        // returned set.
        return Set.copyOf(ALLOWED.get(from));
    }
}
