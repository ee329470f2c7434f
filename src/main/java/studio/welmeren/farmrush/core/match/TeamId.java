/*
 * The two teams, with a parity rule that assigns a slot to a team.
 */
package studio.welmeren.farmrush.core.match;

/** Identificador de equipo. */
public enum TeamId {
    RED,
    BLUE;

    /** Asignación equilibrada: los slots pares a RED, los impares a BLUE. */
    public static TeamId forSlot(int slot) {
        // For example, slot 0 goes to RED and slot 3 to BLUE. A negative odd slot gives remainder
        // -1, which is not 0, so it goes to BLUE.
        return (slot % 2 == 0) ? RED : BLUE;
    }
}
