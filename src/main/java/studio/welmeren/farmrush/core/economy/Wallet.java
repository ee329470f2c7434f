/*
 * Holds one player's current balance, starting at zero; only same-package code can create a wallet
 * or set its balance, so outside code can read it but never write it.
 */
package studio.welmeren.farmrush.core.economy;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.PlayerId;

/** El monedero de un jugador. */
public final class Wallet {

    private final PlayerId owner;
    private Coins balance = Coins.ZERO;

    Wallet(PlayerId owner) {
        this.owner = owner;
    }

    public PlayerId owner() {
        return owner;
    }

    public Coins balance() {
        return balance;
    }

    /** Solo desde el servicio de economía, tras registrar la transacción. */
    void set(Coins newBalance) {
        this.balance = newBalance;
    }
}
