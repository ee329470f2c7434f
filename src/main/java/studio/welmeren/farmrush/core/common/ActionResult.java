/*
 * Carries the outcome of a core action: either a Success holding a value or a Failure holding a
 * reason and a message key. Callers test isSuccess before reading value, and map changes the value
 * type while passing any failure through.
 */
package studio.welmeren.farmrush.core.common;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * Resultado de una acción: o un valor, o un fallo con motivo y clave de mensaje.
 */
public sealed interface ActionResult<T> permits ActionResult.Success, ActionResult.Failure {

    /** Éxito. */
    record Success<T>(T value) implements ActionResult<T> {
    }

    /** Fallo con su motivo y la clave del mensaje que lo detalla. */
    record Failure<T>(FailureReason reason, String detailKey) implements ActionResult<T> {
        public Failure {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detailKey, "detailKey");
        }
    }

    static <T> ActionResult<T> success(T value) {
        return new Success<>(value);
    }

    static <T> ActionResult<T> failure(FailureReason reason, String detailKey) {
        return new Failure<>(reason, detailKey);
    }

    /** Fallo genérico: la clave es el nombre del motivo en minúsculas. */
    static <T> ActionResult<T> failure(FailureReason reason) {
        // Example: LIMIT_REACHED gives the key limit_reached; Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        return new Failure<>(reason, reason.name().toLowerCase(Locale.ROOT));
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default T value() {
        if (this instanceof Success<T> success) {
            return success.value();
        }
        // Reading the value of a failure throws instead of returning null, so a missing isSuccess
        // check shows up at once.
        throw new IllegalStateException("La acción falló: " + this);
    }

    /** El motivo de rechazo, o {@code null} si tuvo éxito. */
    default FailureReason failureReason() {
        return this instanceof Failure<T> failure ? failure.reason() : null;
    }

    default <U> ActionResult<U> map(Function<? super T, ? extends U> mapper) {
        if (this instanceof Success<T> success) {
            return new Success<>(mapper.apply(success.value()));
        }
        // The cast cannot fail because the interface is sealed to these two records; a new Failure
        // is built because the type parameter changes.
        Failure<T> failure = (Failure<T>) this;
        return new Failure<>(failure.reason(), failure.detailKey());
    }
}
