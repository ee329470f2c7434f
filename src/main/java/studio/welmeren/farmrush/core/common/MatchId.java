/*
 * Identifies a match by a UUID; random() makes a new one and toString prints the bare UUID.
 */
package studio.welmeren.farmrush.core.common;

import java.util.Objects;
import java.util.UUID;

/** Identifica una partida. toString es el UUID a secas: etiqueta de las entidades y match_id guardado. */
public record MatchId(UUID value) {

    public MatchId {
        Objects.requireNonNull(value, "value");
    }

    public static MatchId random() {
        return new MatchId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
