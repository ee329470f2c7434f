/*
 * Wraps a copy of the problems found during a failed load. The message lists only ERROR entries,
 * one describe line each, while warnings stay reachable through problems().
 */
package studio.welmeren.farmrush.core.config;

import java.util.List;
import java.util.stream.Collectors;

/** Configuración inválida, con los problemas detectados durante la carga. */
public final class ConfigValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** No se serializa. */
    private final transient List<ConfigError> problems;

    public ConfigValidationException(List<ConfigError> problems) {
        // The message is built from the caller's list before the copy is taken, and warnings are
        // left out of the count: two errors and one warning give "Configuración inválida (2
        // error(s)):" followed by two lines.
        super(summary(problems));
        this.problems = List.copyOf(problems);
    }

    public List<ConfigError> problems() {
        return problems;
    }

    /** Solo los problemas de severidad ERROR. */
    public List<ConfigError> errors() {
        return problems.stream().filter(ConfigError::isError).collect(Collectors.toUnmodifiableList());
    }

    private static String summary(List<ConfigError> problems) {
        long errors = problems.stream().filter(ConfigError::isError).count();
        return "Configuración inválida (" + errors + " error(es)):\n" + problems.stream()
                .filter(ConfigError::isError)
                .map(ConfigError::describe)
                .collect(Collectors.joining("\n"));
    }
}
