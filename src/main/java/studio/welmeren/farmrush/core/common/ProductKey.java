/*
 * Names a product by its catalog key: lower-case letters, digits and "_", starting with a letter.
 * of rejects anything else with IllegalArgumentException; toString prints the bare key.
 */
package studio.welmeren.farmrush.core.common;

import java.util.regex.Pattern;

/** Clave de un producto del catálogo, p. ej. {@code huevo}. */
public record ProductKey(String value) {

    private static final Pattern VALID = Pattern.compile("[a-z][a-z0-9_]*");

    public ProductKey {
        if (value == null || !VALID.matcher(value).matches()) {
            throw new IllegalArgumentException("Clave de producto no válida: " + value);
        }
    }

    public static ProductKey of(String value) {
        return new ProductKey(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
