/*
 * FarmBot's stall rule: a market-timing bot that holds goods and has made no progress for thirty
 * seconds of running time sells them whatever the price, however long the lobby waited.
 */
package studio.welmeren.farmrush.core.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import studio.welmeren.farmrush.core.TestGame;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.match.MatchState;

class FarmBotTest {

    @Test
    void stalledBotSellsBelowPriceThirtySecondsAfterItsLastProgress() {
        // Hens that lay once an hour, no contracts or upgrades, and eggs sold at half price all
        // match long: once the bot sells its box, holding eggs is all it can do.
        TestGame.Match m = new TestGame.Match(TestGame.settings(
                "animals.yml", """
                        animals:
                          chicken: {price: 50, product: egg, produce-interval-seconds: 3600, feed: {units-per-cycle: 1, interval-seconds: 3600}}
                        feeding: {unit-price: 3, feeder-capacity: 20, emergency-ration: {enabled: true, interval-seconds: 90}}
                        """,
                "upgrades.yml", "",
                "contracts.yml", "",
                "market.yml", """
                        prices: {cycle-seconds: 60, min-percent: 100, max-percent: 100}
                        events: {first-seconds: 0, interval-seconds: 3600, list: {slump: {target: sell_price, key: egg, percent: 50, seconds: 3600}}}
                        """));
        m.run(60_000); // the lobby waits a minute for players
        PlayerId bot = m.addBot(BotDifficulty.HARD);
        m.join();
        m.runUntil(MatchState.RUNNING);
        GoodsContainer bag = m.context.inventory().container(bot, ContainerKind.CARRIED);
        m.context.inventory().store(bot, ContainerKind.CARRIED, ProductKey.of("egg_box"), 1).value();
        m.run(1_000);
        assertEquals(0, bag.used()); // sold at full price: its last progress

        m.context.inventory().store(bot, ContainerKind.CARRIED, ProductKey.of("egg"), 2).value();
        m.run(25_000);
        assertEquals(2, bag.used());
        m.run(10_000);
        assertEquals(0, bag.used());
    }
}
