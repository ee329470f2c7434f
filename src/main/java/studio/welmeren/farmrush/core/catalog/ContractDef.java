/*
 * Defines one contract template: deliver amount units of product within durationMillis for reward.
 * Catalog checks that the product exists.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/// Una plantilla de contrato. Su reparto entre jugadores vive en
/// [ContractRules].
///
/// @param key clave unica del catalogo
/// @param product producto a entregar
/// @param amount cantidad requerida (>= 1)
/// @param reward recompensa en Coins (no nula)
/// @param durationMillis tiempo para completarlo (>= 1)
public record ContractDef(
        String key,
        ProductKey product,
        int amount,
        Coins reward,
        long durationMillis) {

    public ContractDef {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(product, "product");
        Objects.requireNonNull(reward, "reward");
        // Rejects a reward for which isZero is true, along with a non-positive amount or duration.
        // The key names the template in the message.
        if (amount < 1 || reward.isZero() || durationMillis < 1) {
            throw new IllegalArgumentException(key + ": cantidad, premio o duración no válidos");
        }
    }
}
