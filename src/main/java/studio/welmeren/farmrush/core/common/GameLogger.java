/*
 * Receives warnings from the core; NO_OP discards them for callers that need no output.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Canal de avisos del núcleo.
 */
public interface GameLogger {

    void warn(String message, Throwable error);

    /** Descarta todos los avisos. */
    GameLogger NO_OP = (message, error) -> {
    };
}
