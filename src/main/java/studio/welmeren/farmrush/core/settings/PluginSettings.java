/*
 * Groups the general plugin options with the storage settings. SettingsParser uses DEFAULTS as the
 * fallback for each value it reads, and a null language or storage is rejected.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.Objects;

/**
 * Ajustes del plugin: idioma, depuración, aviso de presupuesto de tick y
 * almacenamiento.
 */
public record PluginSettings(
        String language,
        boolean debug,
        int tickBudgetWarnMillis,
        StorageSettings storage) {

    public static final PluginSettings DEFAULTS =
            new PluginSettings("en", false, 5, StorageSettings.DEFAULTS);

    public PluginSettings {
        Objects.requireNonNull(language, "language");
        Objects.requireNonNull(storage, "storage");
    }
}
