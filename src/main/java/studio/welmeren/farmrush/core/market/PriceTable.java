/*
 * Works out live sell prices. It takes each catalog product's base price and scales it twice in
 * basis points: first by the timeline's cycle factor for that product, then by its sell-price
 * event factor. Both factors are read at the same elapsed-match instant. Quotes are rebuilt on
 * every call and never cached, so they always follow the supplied running time. board walks the
 * catalog in its own order, and quote or basePrice return empty for a product the catalog lacks.
 */
package studio.welmeren.farmrush.core.market;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.ProductDef;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.event.Timeline;

/**
 * Tabla de precios vigentes.
 */
public final class PriceTable {

    private final Catalog catalog;
    private final Timeline timeline;
    /**
     * Read once per quote; MatchContext passes its runningMillis, which stays zero before the
     * match runs and frozen after it ends.
     */
    private final LongSupplier runningMillis;

    /** {@code runningMillis} entrega el tiempo transcurrido desde que arrancó la partida. */
    public PriceTable(Catalog catalog, Timeline timeline, LongSupplier runningMillis) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.timeline = Objects.requireNonNull(timeline, "timeline");
        this.runningMillis = Objects.requireNonNull(runningMillis, "runningMillis");
    }

    /** Precio vigente de un producto, o vacío si no pertenece al catálogo. */
    public Optional<PriceQuote> quote(ProductKey product) {
        return catalog.product(product).map(this::now);
    }

    /** Tabla vigente completa, en orden del catálogo. */
    public Map<ProductKey, PriceQuote> board() {
        Map<ProductKey, PriceQuote> quotes = new LinkedHashMap<>();
        catalog.products().values().forEach(p -> quotes.put(p.key(), now(p)));
        return Collections.unmodifiableMap(quotes);
    }

    /** Precio base sin modificadores. */
    public Optional<Coins> basePrice(ProductKey product) {
        return catalog.product(product).map(ProductDef::sellPrice);
    }

    private PriceQuote now(ProductDef product) {
        // Captured once so the cycle and event factors are judged at the same moment.
        long at = runningMillis.getAsLong();
        long price = product.sellPrice().amount();
        // Each step truncates: base 105 at 15000 becomes 157, and then at 9000 becomes 141, not
        // the 141.75 of an exact product.
        price = scale(price, timeline.cycleBasisPoints(product.key(), at));
        price = scale(price, timeline.eventBasisPoints(ModifierTarget.SELL_PRICE, product.key().value(), at));
        // The floor of one coin keeps a steep discount or truncation from quoting a zero price.
        return new PriceQuote(product.key(), Coins.of(Math.max(1L, price)));
    }

    private static long scale(long amount, int basisPoints) {
        // multiplyExact throws ArithmeticException if amount times basis points overflows a long,
        // instead of wrapping silently.
        return Math.multiplyExact(amount, basisPoints) / ActionGate.NEUTRAL;
    }
}
