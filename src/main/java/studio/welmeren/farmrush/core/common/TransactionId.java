/*
 * Identifies a transaction by a UUID; random() makes a new one and toString prints the bare UUID.
 */
package studio.welmeren.farmrush.core.common;

import java.util.Objects;
import java.util.UUID;

/** Identifica un movimiento del libro de cuentas; toString es el transaction_id guardado. */
public record TransactionId(UUID value) {

    public TransactionId {
        Objects.requireNonNull(value, "value");
    }

    public static TransactionId random() {
        return new TransactionId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
