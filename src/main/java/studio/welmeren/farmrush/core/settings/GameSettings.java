/*
 * Bundles the validated game values. The constructor rejects a null catalog or rules and keeps
 * arenas and allowed commands as unmodifiable copies, so a null list or a null element in either
 * also fails here.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.List;
import java.util.Objects;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.match.MatchRules;

/**
 * Valores del juego ya validados: catálogo, reglas, arenas y comandos
 * permitidos.
 *
 * <p>Los ajustes de conexión y base de datos no viven aquí: se separan en
 * {@link PluginSettings}.
 */
public record GameSettings(
        Catalog catalog,
        MatchRules rules,
        List<ArenaSettings> arenas,
        List<String> allowedCommands) {

    public GameSettings {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(rules, "rules");
        arenas = List.copyOf(arenas);
        allowedCommands = List.copyOf(allowedCommands);
    }
}
