/*
 * One product lying on a player's ground: who owns it, which producer dropped it, what it is,
 * when it appeared and when it expires (both on the farm clock).
 */
package studio.welmeren.farmrush.core.collection;

import studio.welmeren.farmrush.core.common.CollectibleId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;

/** Producto caído en el suelo, pendiente de recoger. */
public record Collectible(CollectibleId id, PlayerId owner, ProducerId source, ProductKey product,
                          long spawnedAtMillis, long expiresAtMillis) {}
