/*
 * Carries a startup failure message plus an immutable list of per-problem detail lines, copied at
 * construction so later changes to the caller's list never reach it.
 */
package studio.welmeren.farmrush.paper.bootstrap;

import java.util.List;

/**
 * The plugin cannot start with its current configuration or environment.
 *
 * <p>{@link #details()} carries one human-readable line per problem so the
 * enable aborts with something actionable instead of a bare stack trace.
 */
public final class BootstrapException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient List<String> details;

    public BootstrapException(String message, List<String> details, Throwable cause) {
        super(message, cause);
        // List.copyOf throws NullPointerException on a null list or a null entry.
        this.details = List.copyOf(details);
    }

    public List<String> details() {
        return details;
    }
}
