/*
 * One schema migration step; construction rejects a version below 1 and a null description or
 * resource path.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.util.Objects;

/** Una migración versionada del esquema. */
public record Migration(int version, String description, String resource) {

    public Migration {
        if (version < 1) throw new IllegalArgumentException("La versión de migración debe ser >= 1");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(resource, "resource");
    }
}
