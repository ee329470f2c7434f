/*
 * Read-only view of a product store: capacity, units used, per-product counts and a snapshot; free
 * space is capacity minus used.
 */
package studio.welmeren.farmrush.core.inventory;

import java.util.Map;

import studio.welmeren.farmrush.core.common.ProductKey;

/** Vista de solo lectura de un almacén; los conteos se exponen como snapshot inmutable. */
public interface GoodsContainer {
    ContainerKind kind();
    int capacity();
    int used();

    default int free() {
        return capacity() - used();
    }

    int count(ProductKey product);

    Map<ProductKey, Integer> snapshot();
}
