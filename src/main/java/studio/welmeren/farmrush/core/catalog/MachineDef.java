/*
 * Defines a machine recipe and checks its own quantities. Catalog later checks that both products
 * exist and that the output is worth more than the inputs consumed per cycle.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/// Una receta de máquina con capacidades de entrada y salida.
///
/// @param key clave única del catálogo
/// @param price precio en [Coins]
/// @param input producto consumido por ciclo; distinto de la salida
/// @param inputAmount cantidad consumida (>= 1)
/// @param output producto generado; debe valer más que sus ingredientes
/// @param processMillis tiempo para completar un ciclo (>= 1)
/// @param inputCapacity entrada máxima (>= inputAmount)
/// @param outputCapacity salida máxima (>= 1)
public record MachineDef(String key, Coins price, ProductKey input, int inputAmount,
        ProductKey output, long processMillis, int inputCapacity, int outputCapacity) {

    public MachineDef {
        Objects.requireNonNull(key, "key"); Objects.requireNonNull(price, "price");
        Objects.requireNonNull(input, "input"); Objects.requireNonNull(output, "output");
        // Requiring inputCapacity of at least inputAmount lets a full cycle's input fit, so
        // inputAmount 3 with inputCapacity 2 throws. A recipe that turns a product into itself is
        // rejected.
        if (inputAmount < 1 || processMillis < 1 || inputCapacity < inputAmount
                || outputCapacity < 1 || input.equals(output)) {
            throw new IllegalArgumentException(key + ": receta, tiempos o capacidades no válidos");
        }
    }
}
