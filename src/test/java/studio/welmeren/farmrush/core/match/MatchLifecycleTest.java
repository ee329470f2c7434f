/*
 * A whole match of two bots on the test clock, driven the way MatchManager ticks it: the lobby
 * fills, counts down, runs its full duration, ends with a ranked result and resets.
 */
package studio.welmeren.farmrush.core.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import studio.welmeren.farmrush.core.TestGame;
import studio.welmeren.farmrush.core.bot.BotDifficulty;

class MatchLifecycleTest {

    @Test
    void twoBotsPlayFromLobbyToRankedResults() {
        TestGame.Match m = new TestGame.Match(TestGame.settings());
        Map<MatchState, Long> entered = new LinkedHashMap<>();
        m.context.events().subscribe(MatchEvents.MatchStateChanged.class, e -> entered.put(e.to(), e.atMillis()));
        m.addBot(BotDifficulty.NORMAL);
        m.addBot(BotDifficulty.HARD);

        m.runUntil(MatchState.ENDING);

        MatchResult result = m.context.result().orElseThrow();
        assertEquals(FinishCause.TIME_UP, result.cause());
        List<ScoreBreakdown> ranking = result.ranking();
        assertEquals(m.bots.keySet(), ranking.stream().map(ScoreBreakdown::player).collect(Collectors.toSet()));
        assertTrue(ranking.get(0).total() >= ranking.get(1).total(), ranking.toString());
        // Both bots played through FarmActions: each delivered contracts.
        ranking.forEach(score -> assertTrue(score.contractsCompleted() > 0, ranking.toString()));

        m.runUntil(MatchState.RESETTING);
        assertEquals(List.of(MatchState.COUNTDOWN, MatchState.STARTING, MatchState.RUNNING,
                MatchState.FINISHING, MatchState.ENDING, MatchState.RESETTING), List.copyOf(entered.keySet()));
        assertEquals(15_000, entered.get(MatchState.RUNNING) - entered.get(MatchState.COUNTDOWN));
        assertEquals(720_000, entered.get(MatchState.ENDING) - entered.get(MatchState.RUNNING));
        assertEquals(10_000, entered.get(MatchState.RESETTING) - entered.get(MatchState.ENDING));
    }
}
