/*
 * Holds one product's current sell price as built by PriceTable, and refuses a null product or
 * price when constructed.
 */
package studio.welmeren.farmrush.core.market;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/**
 * Precio vigente de un producto, ya con ciclo y eventos aplicados.
 */
public record PriceQuote(ProductKey product, Coins sellPrice) {

    public PriceQuote {
        Objects.requireNonNull(product, "product");
        Objects.requireNonNull(sellPrice, "sellPrice");
    }
}
