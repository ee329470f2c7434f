/*
 * Pairs the producing animal's id with the product key it made during one advance call. Both parts
 * are required and checked at construction.
 */
package studio.welmeren.farmrush.core.production;

import java.util.Objects;

import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;

/// Un producto generado por un animal durante un avance.
public record Produced(ProducerId source, ProductKey product)
{
	public Produced
	{
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(product, "product");
	}
}
