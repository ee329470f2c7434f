/*
 * Records one configuration problem with its severity, file, dotted path and reason. The factories
 * pick the severity, and describe renders the problem for messages.
 */
package studio.welmeren.farmrush.core.config;

import java.util.Objects;

/**
 * Un problema detectado al cargar la configuración: dónde y qué.
 *
 * @param severity ERROR o WARNING
 * @param file     archivo afectado
 * @param path     ruta separada por puntos, vacía si afecta al archivo entero
 * @param reason   descripción legible del problema
 */
public record ConfigError(Severity severity, String file, String path, String reason) {

    public enum Severity { ERROR, WARNING }

    /**
     * All four parts are required; an empty path, never null, marks a problem with the whole file.
     */
    public ConfigError {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(reason, "reason");
    }

    public static ConfigError error(String file, String path, String reason) {
        return new ConfigError(Severity.ERROR, file, path, reason);
    }

    public static ConfigError warning(String file, String path, String reason) {
        return new ConfigError(Severity.WARNING, file, path, reason);
    }

    public boolean isError() {
        return severity == Severity.ERROR;
    }

    /** Texto legible: {@code archivo:ruta: motivo}. */
    public String describe() {
        // Example: file a.yml with an empty path and reason x gives a.yml:<raíz>: x.
        return file + ":" + (path.isEmpty() ? "<raíz>" : path) + ": " + reason;
    }

    @Override
    public String toString() {
        return describe();
    }
}
