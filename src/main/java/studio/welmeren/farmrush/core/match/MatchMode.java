/*
 * Lists the playable modes with their target size, the humans needed before play is PvP, whether
 * players are split into teams and whether bots always fill in. MatchContext uses hasTeams to
 * decide whether team slots are kept. parse is a lenient lookup from typed command text to a mode.
 */
package studio.welmeren.farmrush.core.match;

import java.util.Locale;
import java.util.Optional;

/**
 * Modalidad de la partida.
 */
public enum MatchMode {

    /** Solo contra bots, para practicar. Siempre se rellena con bots. */
    SOLO("solo", 2, 1, false, true),
    /** La predeterminada: uno contra uno. */
    ONE_VS_ONE("1v1", 2, 2, false, false),
    /** Tres, cada uno para él. */
    ONE_VS_ONE_VS_ONE("1v1v1", 3, 3, false, false),
    /** Cuatro, divididos en dos equipos. Ver {@link TeamId}. */
    TWO_VS_TWO("2v2", 4, 4, true, false),
    /** Cuatro, cada uno para él. */
    ONE_VS_ONE_VS_ONE_VS_ONE("1v1v1v1", 4, 4, false, false);

    private final String id;
    private final int targetPlayers;
    /** Con cuántos humanos como mínimo se juega PvP y no contra bots. */
    private final int minHumansForPvp;
    private final boolean teams;
    /** Si siempre se juega contra máquinas, haya o no con quién. */
    private final boolean alwaysBots;

    /**
     * Each constant passes its values in this order: command id, target players, minimum humans
     * for PvP, teams flag, always-bots flag.
     */
    MatchMode(String id, int targetPlayers, int minHumansForPvp, boolean teams, boolean alwaysBots) {
        this.id = id;
        this.targetPlayers = targetPlayers;
        this.minHumansForPvp = minHumansForPvp;
        this.teams = teams;
        this.alwaysBots = alwaysBots;
    }

    /** El identificador con el que se escribe en el comando. */
    public String id() {
        return id;
    }

    /** Cuántos jugadores tiene una partida de esta modalidad. */
    public int targetPlayers() {
        return targetPlayers;
    }

    /** Cuántos humanos tienen que estar conectados para jugar PvP y no contra bots. */
    public int minHumansForPvp() {
        return minHumansForPvp;
    }

    public boolean hasTeams() {
        return teams;
    }

    public boolean alwaysBots() {
        return alwaysBots;
    }

    /** Busca una modalidad por su nombre en el comando. */
    public static Optional<MatchMode> parse(String raw) {
        // Null, empty or whitespace-only input returns empty without further work.
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT)
                .replace("vs", "v").replace(" ", "");
        return switch (normalized) {
            case "solo", "solitario", "bot" -> Optional.of(SOLO);
            case "1v1" -> Optional.of(ONE_VS_ONE);
            case "1v1v1" -> Optional.of(ONE_VS_ONE_VS_ONE);
            case "2v2" -> Optional.of(TWO_VS_TWO);
            case "1v1v1v1" -> Optional.of(ONE_VS_ONE_VS_ONE_VS_ONE);
            // Any other text, including ids with extra characters, returns empty instead of
            // throwing.
            default -> Optional.empty();
        };
    }
}
