/*
 * Immutable record of one offered contract: its template, its owner and when it expires. An empty
 * owner marks the shared global contract. The compact constructor rejects a null id, owner or
 * template, but expiresAtMillis is not checked.
 */
package studio.welmeren.farmrush.core.contract;

import java.util.Objects;
import java.util.Optional;

import studio.welmeren.farmrush.core.catalog.ContractDef;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.PlayerId;

/**
 * Instancia viva de una plantilla de contrato, con su reloj propio.
 *
 * <p>{@code expiresAtMillis} vive en el <b>reloj del contrato</b> en que
 * se ofertó: el del jugador para los personales, el de la partida para el
 * global.
 *
 * @param owner presente en los contratos personales, vacío en el global
 */
public record Contract(ContractId id, Optional<PlayerId> owner, ContractDef def, long expiresAtMillis) {

    public Contract {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(def, "def");
    }

    /**
     * True exactly when owner is empty, which is how the global slot's contract is told apart from
     * personal ones.
     */
    public boolean global() {
        return owner.isEmpty();
    }
}
