/*
 * Identifies a contract by a positive long, rejecting values below 1 and printing as contract#N.
 */
package studio.welmeren.farmrush.core.common;

/** Referencia a un contrato. */
public record ContractId(long value) {

    public ContractId {
        if (value < 1) {
            throw new IllegalArgumentException("ContractId debe ser positivo: " + value);
        }
    }

    @Override
    public String toString() {
        return "contract#" + value;
    }
}
