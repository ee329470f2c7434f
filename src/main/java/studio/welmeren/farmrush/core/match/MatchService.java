/*
 * Contract for the match lifecycle. Callers drive the match by calling one transition method at a
 * time and read the current phase through state(). Each transition reports through an ActionResult
 * whether it had any effect, rather than assuming that it did.
 */
package studio.welmeren.farmrush.core.match;

import java.util.List;

import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.PlayerId;

/**
 * API de la máquina de estados de la partida; cada transición indica mediante
 * {@link ActionResult} si tuvo efecto.
 */
public interface MatchService {

    MatchState state();

    ActionResult<Void> join(PlayerId player);

    ActionResult<Void> leave(PlayerId player, LeaveCause cause);

    ActionResult<Void> rejoin(PlayerId player);

    /** Resuelve las ventanas de reconexión vencidas; devuelve los jugadores que forfeitan. */
    List<PlayerId> expireSuspensions();

    ActionResult<Void> startCountdown();

    ActionResult<Void> cancelCountdown();

    ActionResult<Void> prepare();

    ActionResult<Void> start();

    ActionResult<Void> finish(FinishCause cause);

    ActionResult<Void> end();

    ActionResult<Void> reset();
}
