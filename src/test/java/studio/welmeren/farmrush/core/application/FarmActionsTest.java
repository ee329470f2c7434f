/*
 * FarmActions on a running 1v1 match of the shared test catalog: starting balance 100, three
 * chickens laying an egg (price 3) every 30 s, a personal contract for 6 eggs paying 60, and the
 * packer (150) unlocked at 120 s.
 */
package studio.welmeren.farmrush.core.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.welmeren.farmrush.core.TestGame;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.match.MatchState;

class FarmActionsTest {

    /**
     * Product key for the eggs the catalog's hens lay and that the personal contract asks for.
     */
    private static final ProductKey EGG = ProductKey.of("egg");

    /**
     * These fields are rebuilt before every test by runningMatch, so no test sees another's
     * balance, eggs or upgrades.
     */
    private TestGame.Match m;
    private FarmActions actions;
    private PlayerId player;

    @BeforeEach
    void runningMatch() {
        m = new TestGame.Match(TestGame.settings());
        actions = m.actions;
        // Only the first joiner is observed. The second join fills the other seat of the 1v1 so
        // the lobby can count down and reach RUNNING.
        player = m.join();
        m.join();
        m.runUntil(MatchState.RUNNING);
    }

    /**
     * Reads the live balance from the match's economy as a plain number, so assertions can do
     * arithmetic on it.
     */
    private long balance() {
        return m.context.economy().balanceOf(player).amount();
    }

    /**
     * Counts only the CARRIED container, which is the backpack that collect fills and sell,
     * deliver and the backpack upgrade act on.
     */
    private int carried(ProductKey product) {
        return m.context.inventory().container(player, ContainerKind.CARRIED).count(product);
    }

    /** Lets the hens lay for {@code seconds} and picks up everything they laid. */
    private void collectEggsAfter(int seconds) {
        // Converts seconds to the test clock's milliseconds; each 30 s gives one egg per hen, so
        // 60 s yields 3 × 2 = 6 eggs.
        m.run(seconds * 1000L);
        // Iterates a copy because collect takes each egg out of the visible collection, as the
        // count check in the first test shows.
        for (Collectible egg : List.copyOf(m.context.collection().visibleFor(player))) {
            actions.collect(player, egg.id()).value();
        }
    }

    @Test
    void collectMovesAGroundProductIntoTheBackpack() {
        // Thirty seconds is one laying cycle, so each of the three hens has laid one egg and at
        // least one is visible.
        m.run(30_000);
        Collectible egg = m.context.collection().visibleFor(player).iterator().next();

        assertEquals(egg, actions.collect(player, egg.id()).value());

        assertEquals(1, carried(EGG));
        // Three eggs were laid and one was picked up, leaving 3 − 1 = 2 still on the ground.
        assertEquals(2, m.context.collection().count(player));
    }

    @Test
    void sellPaysTheQuotedPriceForCarriedGoods() {
        collectEggsAfter(30);

        assertTrue(actions.sell(player, EGG, 3).isSuccess());

        assertEquals(0, carried(EGG));
        // Three eggs at price 3 each add 9 to the starting 100, giving 109.
        assertEquals(100 + 3 * 3, balance());
    }

    @Test
    void buyFeedFillsTheFeederAndChargesTheUnitPrice() {
        // The feeder's level is read first because it need not start empty, so only the change is
        // asserted.
        int before = m.context.production().feeder(player).orElseThrow().units();

        // The result's value is the number of units bought. Four units at unit price 3 cost 12,
        // leaving 100 − 12 = 88.
        assertEquals(4, actions.buyFeed(player, 4).value());

        assertEquals(before + 4, m.context.production().feeder(player).orElseThrow().units());
        assertEquals(100 - 4 * 3, balance());
    }

    @Test
    void buyUpgradeGrantsItAndWidensTheBackpack() {
        assertTrue(actions.buyUpgrade(player, UpgradeType.BACKPACK).isSuccess());

        assertTrue(m.context.upgrades().has(player, UpgradeType.BACKPACK));
        assertEquals(15, m.context.inventory().container(player, ContainerKind.CARRIED).capacity());
        // The backpack upgrade costs 80 and widens the CARRIED capacity to 15.
        assertEquals(100 - 80, balance());
    }

    @Test
    void purchaseBeyondTheBalanceIsRefused() {
        // PROXIMITY costs more than the 100 the player holds. The refusal must leave both the
        // balance and the owned upgrades untouched.
        assertEquals(FailureReason.INSUFFICIENT_FUNDS,
                actions.buyUpgrade(player, UpgradeType.PROXIMITY).failureReason());

        assertEquals(100, balance());
        assertTrue(m.context.upgrades().owned(player).isEmpty());
    }

    @Test
    void deliverTakesTheGoodsAndPaysTheReward() {
        // Sixty seconds gives exactly the 6 eggs the first personal contract asks for, so it can
        // be delivered in full.
        collectEggsAfter(60);
        Contract contract = m.context.contracts().personalFor(player).get(0);

        assertTrue(actions.deliver(player, contract.id()).isSuccess());

        assertEquals(0, carried(EGG));
        assertEquals(100 + 60, balance());
        assertEquals(1, m.context.contracts().completedBy(player));
    }

    @Test
    void buyMachineInstallsItOnceItsStageIsReached() {
        collectEggsAfter(60);
        actions.deliver(player, m.context.contracts().personalFor(player).get(0).id()).value();
        // The player now holds 160, enough for the 150 packer, so the refusal comes from the
        // stage: only 60 s of the 120 s needed have passed.
        assertEquals(FailureReason.LOCKED, actions.buyMachine(player, "packer").failureReason());

        // Another minute brings running time to 60 + 60 = 120 s, the packer's unlock point.
        m.run(60_000);
        assertTrue(actions.buyMachine(player, "packer").isSuccess());

        assertEquals("packer", m.context.production().machines(player).get(0).def().key());
        // The delivery left 160; the packer's 150 leaves 10.
        assertEquals(160 - 150, balance());
    }
}
