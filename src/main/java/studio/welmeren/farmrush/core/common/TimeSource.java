/*
 * Supplies milliseconds to the domain; the origin of SYSTEM is arbitrary, so only differences
 * between its readings carry meaning.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Origen del tiempo, inyectable en el dominio.
 */
@FunctionalInterface
public interface TimeSource {

    long nowMillis();

    /** Reloj monótono del sistema en milisegundos, derivado de nanoTime(). */
    TimeSource SYSTEM = () -> System.nanoTime() / 1_000_000L;
}
