/*
 * Identifies a player by a UUID; random() makes a new one and toString prints the bare UUID.
 */
package studio.welmeren.farmrush.core.common;

import java.util.Objects;
import java.util.UUID;

/** Identifica a un jugador, humano o bot, por su UUID. */
public record PlayerId(UUID value) {

    public PlayerId {
        Objects.requireNonNull(value, "value");
    }

    public static PlayerId random() {
        return new PlayerId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
