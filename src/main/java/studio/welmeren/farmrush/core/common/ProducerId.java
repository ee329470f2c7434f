/*
 * Identifies a producer by a positive long, rejecting values below 1 and printing as producer#N.
 */
package studio.welmeren.farmrush.core.common;

/**
 * Referencia a una máquina o al establo.
 */
public record ProducerId(long value) {

    public ProducerId {
        if (value < 1) {
            throw new IllegalArgumentException("ProducerId debe ser positivo: " + value);
        }
    }

    @Override
    public String toString() {
        return "producer#" + value;
    }
}
