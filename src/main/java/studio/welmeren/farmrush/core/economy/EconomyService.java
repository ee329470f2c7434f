package studio.welmeren.farmrush.core.economy;

import java.util.List;

import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.PlayerId;

/**
 * Servicio de Economía: saldos, cobros y pagos de los jugadores.
 *
 * <p>Cada método recibe un actor, un monto y el tipo de movimiento; todo
 * cambio de saldo deja rastro en el ledger.
 */
public interface EconomyService {

    /** Saldo actual de un monedero abierto. */
    Coins balanceOf(PlayerId player);

    /** Débito del jugador (compras). */
    ActionResult<Transaction> charge(PlayerId player, Coins amount, TransactionType type, String reason);

    /** Crédito al jugador (ventas, recompensas). */
    ActionResult<Transaction> pay(PlayerId player, Coins amount, TransactionType type, String reason);

    /** Historial del jugador, en orden. */
    List<Transaction> ledger(PlayerId player);
}
