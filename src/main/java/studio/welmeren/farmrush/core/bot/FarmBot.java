/*
 * Drives one computer-controlled player from repeated step calls. step checks the match state and
 * a jittered think timer, may throw the decision away, refreshes its read of the score race, then
 * chains up to actionsPerDecision calls to decideOnce. decideOnce tries each behaviour in a fixed
 * priority and returns at the first FarmActions call that succeeds, so each pass is a single
 * action. All reads come from MatchContext and all changes go through FarmActions. The bot's own
 * state is only the think deadline, last activity, last progress time and posture.
 */
package studio.welmeren.farmrush.core.bot;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import studio.welmeren.farmrush.core.application.FarmActions;
import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.MachineDef;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.common.ActionGate;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.market.PriceQuote;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.match.Participant;
import studio.welmeren.farmrush.core.match.ScoreBreakdown;
import studio.welmeren.farmrush.core.match.Scoring;
import studio.welmeren.farmrush.core.production.Feeder;
import studio.welmeren.farmrush.core.production.Machine;

/**
 * The simulated farmer. It is just another {@link PlayerId} in the match and acts
 * through the same action layer as humans ({@link FarmActions}).
 *
 * <p>It is ticked by the runtime. Each decision it:
 * <ol>
 *   <li>keeps its feeder stocked,</li>
 *   <li>collects any finished machine,</li>
 *   <li>works the best contract it can serve,</li>
 *   <li>harvests and loads machines,</li>
 *   <li>invests in machines, chickens and upgrades,</li>
 *   <li>sells on the market or banks goods in storage.</li>
 * </ol>
 *
 * <p>The difficulty changes how it does all of that: speed, actions per decision,
 * investment targets and market timing.
 */
public final class FarmBot {

    /** In the final stretch it stops holding goods for plans and sells everything. */
    private static final long ENDGAME_DUMP_MILLIS = 22_000L;

    /** Order in which upgrades are considered. */
    private static final UpgradeType[] UPGRADE_ORDER = {
            UpgradeType.PROXIMITY, UpgradeType.BACKPACK, UpgradeType.PEN,
            UpgradeType.STORAGE, UpgradeType.FEEDER, UpgradeType.COLLECTOR
    };

    /**
     * The bot only queries this; every change it makes goes through actions.
     */
    private final MatchContext match;
    private final FarmActions actions;
    private final PlayerId bot;
    private final BotDifficulty difficulty;
    /**
     * Seeded in the constructor, so for the same seed and the same call sequence the think jitter
     * and blunder rolls repeat exactly.
     */
    private final Random random;

    /**
     * Starts at zero, so the first step whose clock reads zero or later decides immediately.
     * Afterwards it holds the earliest farm-clock time of the next decision.
     */
    private long nextThinkAtMillis;
    private BotActivity lastActivity = BotActivity.IDLE;
    /** Last instant this bot did anything useful (anti-deadlock). */
    private long lastProgressAtMillis;
    /** The bot's read of its standing; affects how long it keeps investing. */
    private long postureAtMillis = Long.MIN_VALUE;
    /**
     * Stays LEVEL for EASY because updatePosture returns early for that tier. Only tryInvest reads
     * it, to stretch the investing window when TRAILING.
     */
    private Posture posture = Posture.LEVEL;

    private enum Posture {
        TRAILING,
        LEVEL,
        LEADING
    }

    /** Chance to skip a due decision entirely. */
    private double blunderChance() {
        // Per due decision, EASY drops about one in ten, NORMAL about one in thirty-three, and
        // HARD none.
        return switch (difficulty) {
            case EASY -> 0.10;
            case NORMAL -> 0.03;
            case HARD -> 0.0;
        };
    }

    public FarmBot(MatchContext match, FarmActions actions, PlayerId bot, BotDifficulty difficulty, long seed) {
        this.match = Objects.requireNonNull(match, "match");
        this.actions = Objects.requireNonNull(actions, "actions");
        this.bot = Objects.requireNonNull(bot, "bot");
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
        this.random = new Random(seed);
    }

    public BotDifficulty difficulty() {
        return difficulty;
    }

    public BotActivity lastActivity() {
        return lastActivity;
    }

    /**
     * Runs one decision loop if one is due. Safe to call every runtime tick; it is a no-op
     * between decisions and when the match is not running. Returns what it did.
     */
    public BotActivity step(int machineRoom) {
        // Outside RUNNING nothing is scheduled or changed, and IDLE is returned rather than the
        // remembered activity.
        if (match.state() != MatchState.RUNNING) {
            return BotActivity.IDLE;
        }
        Optional<Participant> participant = match.participant(bot);
        // This guard is what lets buyFeedIfNeeded call orElseThrow on the feeder. Without it, a
        // missing feeder would throw in the middle of a decision.
        if (participant.isEmpty() || match.production().feeder(bot).isEmpty()) {
            return BotActivity.IDLE;
        }
        // Timing uses the participant's own farm clock, so thinkIntervalMillis is measured in that
        // clock's time.
        long now = participant.get().farmClock().nowMillis();
        if (now < nextThinkAtMillis) {
            return lastActivity;
        }
        // Spreads the interval over 85–115 %: NORMAL's 1500 ms becomes 1275–1725 ms and HARD's 800
        // ms becomes 680–920 ms. The 250 ms floor only matters for very low intervals.
        long jitteredInterval = (long) (difficulty.thinkIntervalMillis() * (0.85 + random.nextDouble() * 0.3));
        // The deadline is set before the blunder roll, so a fumbled decision still costs a full
        // interval.
        nextThinkAtMillis = now + Math.max(250L, jitteredInterval);

        if (random.nextDouble() < blunderChance()) {
            return lastActivity; // fumbled the decision away, like a human momentarily slipping
        }
        updatePosture(now);

        // Chain several actions per decision, capped by the difficulty.
        BotActivity activity = BotActivity.IDLE;
        // Stops at the first IDLE, since a repeat would see the same state. activity ends as the
        // last successful kind, so HARD can report MARKET after feeding and harvesting in the same
        // call.
        for (int i = 0; i < difficulty.actionsPerDecision(); i++) {
            BotActivity next = decideOnce(machineRoom);
            if (next == BotActivity.IDLE) {
                break;
            }
            activity = next;
        }
        // Only a productive decision refreshes lastActivity and lastProgressAtMillis. stalled
        // relies on the timestamp staying old while nothing succeeds.
        if (activity != BotActivity.IDLE) {
            lastActivity = activity;
            lastProgressAtMillis = match.runningMillis();
        }
        // This may be the label of an earlier decision when this one achieved nothing.
        return lastActivity;
    }

    /**
     * Compares the bot's own score with the best rival outside its team, at most every
     * four seconds. EASY never does this.
     */
    private void updatePosture(long now) {
        // Long.MIN_VALUE marks a posture that was never computed, so the first call always ranks.
        // Later calls within 4000 ms keep the previous posture.
        if (difficulty == BotDifficulty.EASY
                || (postureAtMillis != Long.MIN_VALUE && now - postureAtMillis < 4_000L)) {
            return;
        }
        postureAtMillis = now;
        // Both start at the sentinel so that a missing own score, or the absence of any rival, can
        // be detected after the loop.
        long mine = Long.MIN_VALUE;
        long best = Long.MIN_VALUE;
        // A rival is anyone other than the bot who has no team or whose team differs from the
        // bot's; teammates are ignored.
        for (ScoreBreakdown score : Scoring.rank(match)) {
            if (score.player().equals(bot)) {
                mine = score.total();
            } else if (match.teamOf(score.player()).isEmpty()
                    || !match.teamOf(score.player()).equals(match.teamOf(bot))) {
                best = Math.max(best, score.total());
            }
        }
        // Without both scores the race cannot be judged, so the bot assumes LEVEL.
        if (mine == Long.MIN_VALUE || best == Long.MIN_VALUE) {
            posture = Posture.LEVEL;
            return;
        }
        // The dead band is 10 % of the leader's score and at least 10. With best 300 the margin is
        // 30: mine 260 is TRAILING (290 < 300), 340 is LEADING, and anything between is LEVEL.
        // With best 50 the margin is 10, not 5.
        long margin = Math.max(10L, best / 10L);
        posture = mine + margin < best ? Posture.TRAILING
                : mine > best + margin ? Posture.LEADING : Posture.LEVEL;
    }

    /** One action in priority order; {@link BotActivity#IDLE} means "nothing useful to do". */
    private BotActivity decideOnce(int machineRoom) {
        // Each branch performs at most one action and returns on success. Feed top-ups and
        // finished machines therefore always come before contracts, harvesting, loading, investing
        // and selling.
        if (buyFeedIfNeeded()) {
            return BotActivity.FEEDING;
        }
        if (collectFinishedMachine()) {
            return BotActivity.MACHINE;
        }
        BotActivity contractStep = tryContracts();
        if (contractStep != BotActivity.IDLE) {
            return contractStep;
        }
        BotActivity harvest = tryHarvest();
        if (harvest != BotActivity.IDLE) {
            return harvest;
        }
        BotActivity load = tryLoadMachine();
        if (load != BotActivity.IDLE) {
            return load;
        }
        BotActivity invest = tryInvest(machineRoom);
        if (invest != BotActivity.IDLE) {
            return invest;
        }
        return tryMarketAndStorage();
    }

    /**
     * Tops the feeder up so the current herd stays fed until the end of the match; a
     * market-timing bot buys more while feed is on sale.
     */
    private boolean buyFeedIfNeeded() {
        // Cannot be empty here, because step returns before deciding when the feeder is missing.
        Feeder feeder = match.production().feeder(bot).orElseThrow();
        int animals = match.production().animals(bot).size();
        // A multiplier below 10 000 basis points means feed currently costs less than 100 % of
        // normal.
        boolean feedSale = match.multiplierBasisPoints(ModifierTarget.FEED_PRICE, "") < ActionGate.NEUTRAL;
        // Safety net regardless of plan: one full cycle for everyone.
        int minSafe = Math.max(2, animals * 2);
        // The plan: enough units to sustain the current herd until the end.
        int needUntilEnd = feedNeededUntilEnd(animals);
        // needUntilEnd is the plan. Once the feeder holds that much, nothing is bought, even
        // during a sale.
        if (feeder.units() >= needUntilEnd) {
            return false;
        }
        // Above the safety net (two units per animal, at least 2), it only tops up when a timing
        // bot sees a sale and the feeder has at least 4 free units. Otherwise it waits until units
        // drop below minSafe.
        if (feeder.units() >= minSafe && (!feedSale || feeder.free() < 4 || !difficulty.timesMarket())) {
            return false;
        }
        // Sale purchases fill up to 8 units, while normal ones refill about one cycle for the
        // herd. For example, 3 animals give max(3, 6) = 6. Both are capped by free feeder space.
        int desired = feedSale && difficulty.timesMarket()
                ? Math.min(feeder.free(), 8)
                : Math.min(feeder.free(), Math.max(3, animals * 2));
        // Capping at the shortfall keeps the feeder from being filled beyond the end-of-match
        // plan.
        desired = Math.min(desired, needUntilEnd - feeder.units());
        if (desired < 1) {
            return false;
        }
        long coins = match.economy().balanceOf(bot).amount();
        // An unavailable price becomes Long.MAX_VALUE, so coins / unitCost is 0 and no purchase is
        // attempted.
        long unitCost = actions.feedCost(1).map(Coins::amount).orElse(Long.MAX_VALUE);
        // Also keeps the division below from running with a zero cost.
        if (unitCost <= 0) {
            return false;
        }
        // Buys as many as the balance covers. Desired 6 with 20 coins at 3 each gives min(6, 6) =
        // 6; with 14 coins it gives 4.
        int affordable = (int) Math.min(desired, coins / unitCost);
        return affordable >= 1 && actions.buyFeed(bot, affordable).isSuccess();
    }

    /**
     * Feed units required from now to the end of the match to sustain the current herd at
     * the starter animal's cadence, with one unit of margin.
     */
    private int feedNeededUntilEnd(int animals) {
        // Every animal is assumed to eat like the farm's starter animal.
        var def = match.catalog().animal(match.catalog().farm().starterAnimal());
        if (def.isEmpty()) {
            // An unknown starter animal makes the plan unreachable, so the caller never treats the
            // feeder as full and falls back to the safety-net rules.
            return Integer.MAX_VALUE;
        }
        // For example, 4 animals eating 1 unit per 10 000 ms consume 0.0004 units/ms. With 60 000
        // ms left that is ceil(24) + 1 = 25 units.
        double perMilli = (double) animals * def.get().feedUnitsPerCycle() / def.get().feedIntervalMillis();
        return (int) Math.ceil(perMilli * remainingMillis()) + 1;
    }

    /**
     * Collects from the first machine with output whose collect succeeds. A bag with no free slot
     * skips this entirely.
     */
    private boolean collectFinishedMachine() {
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        if (carried.free() == 0) {
            return false;
        }
        for (Machine machine : match.production().machines(bot)) {
            if (machine.output() > 0) {
                if (actions.collectMachine(bot, machine.id()).isSuccess()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works the global contract first (if the difficulty allows it), then personal
     * contracts by reward per unit. Non-EASY bots skip contracts that pay less than the
     * goods would fetch at base price.
     */
    private BotActivity tryContracts() {
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        var storage = match.inventory().container(bot, ContainerKind.STORAGE);
        // Only tiers that snipe try the global contract, and they try it before personal ones;
        // EASY never looks at it.
        if (difficulty.snipesGlobal()) {
            Optional<Contract> global = match.contracts().global();
            if (global.isPresent()) {
                BotActivity step = workContract(global.get(), carried, storage);
                if (step != BotActivity.IDLE) {
                    return step;
                }
            }
        }
        // Personal contracts are ordered by reward per unit, best first, and the first one that
        // yields an action wins.
        List<Contract> personal = match.contracts().personalFor(bot).stream()
                .sorted(Comparator.comparingDouble(this::rewardPerUnit).reversed())
                .toList();
        for (Contract contract : personal) {
            BotActivity step = workContract(contract, carried, storage);
            if (step != BotActivity.IDLE) {
                return step;
            }
        }
        return BotActivity.IDLE;
    }

    private double rewardPerUnit(Contract contract) {
        // Max(1, …) keeps a zero-amount contract from dividing by zero; such a contract then
        // scores its full reward.
        return (double) actions.contractReward(contract).amount() / Math.max(1, contract.def().amount());
    }

    private BotActivity workContract(Contract contract, GoodsContainer carried, GoodsContainer storage) {
        // Every tier but EASY refuses work that underpays versus the base price.
        if (difficulty != BotDifficulty.EASY && !contractBeatsMarket(contract)) {
            // Underpaying contracts return IDLE, so the caller moves on to the next contract.
            return BotActivity.IDLE;
        }
        ProductKey product = contract.def().product();
        int need = contract.def().amount();
        int inBag = carried.count(product);
        // Delivery is labelled MARKET; BotActivity has no separate contract value.
        if (inBag >= need) {
            return actions.deliver(bot, contract.id()).isSuccess() ? BotActivity.MARKET : BotActivity.IDLE;
        }
        // Assemble the delivery: pull what is stored, or make room by banking the rest.
        int inStorage = storage.count(product);
        // Assembly only starts when bag plus storage cover the order and the bag can hold it all
        // at once. Otherwise the contract is passed over for now.
        if (inBag + inStorage >= need && carried.capacity() >= need) {
            int missing = need - inBag;
            // With enough room, it withdraws just the shortfall: need 6, 2 carried, 5 stored and 4
            // free gives a withdrawal of 4.
            if (carried.free() >= missing) {
                return actions.withdraw(bot, product, missing).isSuccess() ? BotActivity.STORAGE : BotActivity.IDLE;
            }
            // When the bag also holds other goods and storage can take the whole load, it banks
            // everything, matching goods included. A later decision then withdraws the order.
            if (carried.used() > inBag && storage.free() >= carried.used()) {
                return actions.depositAll(bot).isSuccess() ? BotActivity.STORAGE : BotActivity.IDLE;
            }
        }
        return BotActivity.IDLE;
    }

    private BotActivity tryHarvest() {
        // Sorted by expiry, so the soonest-expiring visible item comes first.
        List<Collectible> ground = match.collection().visibleFor(bot).stream()
                .sorted(Comparator.comparingLong(Collectible::expiresAtMillis))
                .toList();
        if (ground.isEmpty()) {
            return BotActivity.IDLE;
        }
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        // Only that first item is tried; if collecting it fails, no other item is tried this
        // decision.
        if (carried.free() > 0) {
            Collectible oldest = ground.get(0); // the one that expires soonest
            if (actions.collect(bot, oldest.id()).isSuccess()) {
                return BotActivity.HARVESTING;
            }
        }
        // Bag is full and prices are low: bank the bag.
        var storage = match.inventory().container(bot, ContainerKind.STORAGE);
        // A full bag is banked only when a timing bot holds something priced under 95 % of base.
        // Otherwise the bag is left for tryMarketAndStorage to sell.
        if (carried.free() == 0 && storage.free() > 0 && shouldStoreInsteadOfSelling(carried)) {
            if (actions.depositAll(bot).isSuccess()) {
                return BotActivity.STORAGE;
            }
        }
        return BotActivity.IDLE;
    }

    /**
     * Loads machines that have room from the bag, or withdraws their input from storage
     * into the bag.
     */
    private BotActivity tryLoadMachine() {
        List<Machine> machines = match.production().machines(bot);
        if (machines.isEmpty()) {
            return BotActivity.IDLE;
        }
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        var storage = match.inventory().container(bot, ContainerKind.STORAGE);
        for (Machine machine : machines) {
            // Room is measured against input capacity, so full machines are skipped.
            int room = machine.def().inputCapacity() - machine.input();
            if (room <= 0) {
                continue;
            }
            ProductKey input = machine.def().input();
            if (carried.count(input) > 0) {
                if (actions.loadMachine(bot, machine.id()).isSuccess()) {
                    return BotActivity.MACHINE;
                }
            }
            // Withdraws only when storage holds at least one batch (inputAmount). It takes
            // min(room, free bag slots, stored units): room 5, free 3 and stored 10 give 3.
            if (storage.count(input) >= machine.def().inputAmount() && carried.free() > 0) {
                int take = Math.min(room, Math.min(carried.free(), storage.count(input)));
                if (take > 0 && actions.withdraw(bot, input, take).isSuccess()) {
                    return BotActivity.STORAGE;
                }
            }
        }
        return BotActivity.IDLE;
    }

    /** At most one investment per call: machines, then chickens, then upgrades. */
    private BotActivity tryInvest(int machineRoom) {
        Catalog catalog = match.catalog();
        // Stops investing near the end; a trailing bot keeps going a little longer.
        boolean lateGame = remainingMillis() < (posture == Posture.TRAILING ? 25_000 : 40_000);
        long coins = match.economy().balanceOf(bot).amount();
        int animals = match.production().animals(bot).size();
        // Keeps back the cost of the safety-net feed (two units per animal, at least 2), or 12
        // coins if no feed cost is quoted, so investing leaves money for feed.
        long feedReserve = actions.feedCost(Math.max(2, animals * 2)).map(Coins::amount).orElse(12L);
        long spendable = Math.max(0, coins - feedReserve);
        if (spendable <= 0) {
            return BotActivity.IDLE;
        }

        // 1. Machines, up to the difficulty's target and the free room.
        int wantedMachines = Math.min(difficulty.targetMachines(), Math.min(catalog.farm().machineSlots(), machineRoom));
        int ownedMachines = match.production().machines(bot).size();
        boolean savingForMachine = false;
        // lateGame means under 40 s left, or under 25 s when TRAILING. Machines are only bought
        // before that point.
        if (!lateGame && ownedMachines < wantedMachines) {
            // Buys the first unlocked, affordable machine in catalog order.
            for (MachineDef def : catalog.machines().values()) {
                String ref = "machine:" + def.key();
                if (match.unlocked(ref)) {
                    if (spendable >= def.price().amount()) {
                        if (actions.buyMachine(bot, def.key()).isSuccess()) {
                            return BotActivity.UPGRADING;
                        }
                    }
                    // With no machine owned yet, an unlocked one that could not be bought sets
                    // savingForMachine. That flag later blocks upgrades and non-urgent chickens.
                    if (ownedMachines == 0) {
                        savingForMachine = true; // save for an unlocked first machine
                    }
                } else if (ownedMachines == 0
                        && match.timeline().unlocksAtMillis(ref) - match.runningMillis() <= 25_000L) {
                    savingForMachine = true; // save for a machine that unlocks soon
                }
            }
        }
        // 2. Chickens, up to the difficulty's target and the pen size.
        String starterKey = catalog.farm().starterAnimal();
        // The bot only ever buys the farm's starter animal.
        Optional<AnimalDef> chickenDef = catalog.animal(starterKey);
        int penSlots = match.production().penSlots(bot);
        if (chickenDef.isPresent() && animals < Math.min(difficulty.targetChickens(), penSlots)) {
            // Below 5 animals, chickens are bought even while saving for a machine.
            boolean urgentChicken = animals < 5 || !savingForMachine;
            if (urgentChicken && chickenPaysBack(chickenDef.get()) && spendable >= chickenDef.get().price().amount()) {
                if (actions.buyAnimal(bot, starterKey).isSuccess()) {
                    // Animal purchases are labelled FEEDING, and machine and upgrade purchases
                    // UPGRADING.
                    return BotActivity.FEEDING;
                }
            }
        }
        // 3. Upgrades, unless saving for a machine or late in the match.
        if (savingForMachine || lateGame) {
            return BotActivity.IDLE;
        }
        for (UpgradeType type : UPGRADE_ORDER) {
            // EASY only buys the backpack and proximity upgrades.
            if (difficulty == BotDifficulty.EASY
                    && (type != UpgradeType.BACKPACK && type != UpgradeType.PROXIMITY)) {
                continue;
            }
            // The pen is only upgraded once it is full.
            if (type == UpgradeType.PEN && animals < penSlots) {
                continue;
            }
            // Missing definitions and already-owned upgrades are skipped. PEN is also skipped
            // until every pen slot is taken.
            Optional<UpgradeDef> def = catalog.upgrade(type);
            if (def.isEmpty() || match.upgrades().has(bot, type)) {
                continue;
            }
            // The unlock reference uses the lower-cased enum name, e.g. PEN gives "upgrade:pen".
            String ref = "upgrade:" + type.name().toLowerCase(Locale.ROOT);
            // An upgrade with no requirement is always eligible; otherwise the required upgrade
            // must already be owned.
            boolean prereqMet = def.get().requires().map(r -> match.upgrades().has(bot, r)).orElse(true);
            if (prereqMet && match.unlocked(ref) && spendable >= def.get().price().amount()) {
                if (actions.buyUpgrade(bot, type).isSuccess()) {
                    return BotActivity.UPGRADING;
                }
            }
        }
        return BotActivity.IDLE;
    }

    /** Whether a new chicken earns back its price before the match ends. */
    private boolean chickenPaysBack(AnimalDef def) {
        // EASY requires at least 40 s left, whatever the prices.
        if (difficulty == BotDifficulty.EASY) {
            // EASY only checks that enough time is left.
            return remainingMillis() >= 40_000L;
        }
        // Income per second at base price, minus feed cost per second.
        double eggPerSec = match.prices().basePrice(def.product()).map(Coins::amount).orElse(0L)
                * 1000.0 / def.produceIntervalMillis();
        // Income is the base price per produce interval and cost is feed per feeding interval,
        // both scaled to seconds. Price 5 every 10 000 ms is 0.5/s; feed at 2 per unit, 1 unit per
        // 20 000 ms, is 0.1/s; net is 0.4/s.
        double feedPerSec = actions.feedCost(1).map(Coins::amount).orElse(0L)
                * def.feedUnitsPerCycle() * 1000.0 / def.feedIntervalMillis();
        double net = eggPerSec - feedPerSec;
        // A chicken that costs at least as much to feed as it earns is never bought.
        if (net <= 0) {
            return false;
        }
        // A chicken costing 20 at a net 0.4/s pays back in 50 s. HARD then needs about 58.8 s left
        // (50 / 0.85), and NORMAL about 76.9 s (50 / 0.65).
        double paybackSec = def.price().amount() / net;
        // HARD accepts longer paybacks than NORMAL.
        double margin = difficulty == BotDifficulty.HARD ? 0.85 : 0.65;
        return paybackSec <= remainingMillis() / 1000.0 * margin;
    }

    /** Sells carried goods when it pays and banks the bag when it runs full. */
    private BotActivity tryMarketAndStorage() {
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        var storage = match.inventory().container(bot, ContainerKind.STORAGE);
        // In the last 22 s, reservations are ignored and everything carried becomes sellable.
        boolean endgame = remainingMillis() <= ENDGAME_DUMP_MILLIS;
        Map<ProductKey, Integer> reserved = reservedForGoals();

        // When prices are high, pull surplus stock out of storage to sell it.
        if (difficulty.timesMarket() && carried.free() > 0 && storage.used() > 0) {
            // For timing bots with bag space, stock priced at 110 % of base or more is pulled out
            // of storage. What stays is the reservation minus what is already carried: reserve 6,
            // carried 2 and stored 10 keeps 4 and withdraws up to 6.
            for (var entry : storage.snapshot().entrySet()) {
                ProductKey product = entry.getKey();
                if (priceRatioPercent(product) >= 110) {
                    int keep = Math.max(0, reserved.getOrDefault(product, 0) - carried.count(product));
                    int surplus = entry.getValue() - keep;
                    if (surplus > 0) {
                        int take = Math.min(surplus, carried.free());
                        if (actions.withdraw(bot, product, take).isSuccess()) {
                            return BotActivity.STORAGE;
                        }
                    }
                }
            }
        }

        long coins = match.economy().balanceOf(bot).amount();
        // Below 35 coins the bot sells whatever it can, regardless of price.
        boolean needCash = coins < 35; // low on coins
        for (var entry : carried.snapshot().entrySet()) {
            ProductKey product = entry.getKey();
            int have = entry.getValue();
            // Outside the endgame, the reserved amount, capped at what is held, stays in the bag.
            int keep = endgame ? 0 : Math.min(have, reserved.getOrDefault(product, 0));
            int sellable = have - keep;
            if (sellable <= 0) {
                continue;
            }
            int ratio = priceRatioPercent(product);
            // Sells when the price is good, in the endgame, when short of cash, or when the
            // bot is stuck or stalled. EASY sells regardless of price.
            boolean goodPrice = !difficulty.timesMarket()
                    || ratio >= (difficulty == BotDifficulty.HARD ? 100 : 95);
            // Stuck means the bag has at most one free slot and storage is full, so selling is the
            // only way to make room.
            boolean stuck = carried.free() <= 1 && storage.free() == 0;
            // Even in the endgame, timing bots only dump goods priced at or above base; EASY dumps
            // anything.
            boolean worthDumping = difficulty.timesMarket() ? ratio >= 100 : true;
            // Any one trigger suffices. The first product whose sale succeeds ends the call, so
            // one product is sold per action.
            if ((endgame && worthDumping) || needCash || goodPrice || stuck || stalled(carried)) {
                if (actions.sell(bot, product, sellable).isSuccess()) {
                    return BotActivity.MARKET;
                }
            }
        }
        // If nothing sold and the bag has two or fewer free slots, the whole bag is banked
        // whenever storage has any room.
        if (carried.used() > 0 && carried.free() <= 2 && storage.free() > 0) {
            if (actions.depositAll(bot).isSuccess()) {
                return BotActivity.STORAGE;
            }
        }
        return BotActivity.IDLE;
    }

    /**
     * True when a market-timing bot holds goods but has made no progress for thirty
     * seconds; it then sells regardless of price.
     */
    private boolean stalled(GoodsContainer carried) {
        // Measures match running time since the last productive decision. Only timing tiers can
        // stall; for EASY, goodPrice is already always true.
        return carried.used() > 0
                && difficulty.timesMarket()
                && match.runningMillis() - lastProgressAtMillis > 30_000L;
    }

    /**
     * Goods to keep back instead of selling: input for machines with room, and the
     * amounts of contracts worth holding for (the global one only if the bot takes it).
     */
    private Map<ProductKey, Integer> reservedForGoals() {
        Map<ProductKey, Integer> reserve = new HashMap<>();
        // EASY reserves nothing, so it never holds goods back.
        if (difficulty == BotDifficulty.EASY) {
            return reserve;
        }
        for (Machine machine : match.production().machines(bot)) {
            int room = machine.def().inputCapacity() - machine.input();
            if (room > 0) {
                // Each machine with room reserves at most one batch, and machines that share an
                // input add up.
                reserve.merge(machine.def().input(),
                        Math.min(room, machine.def().inputAmount()), Integer::sum);
            }
        }
        for (Contract c : match.contracts().personalFor(bot)) {
            if (isWorthHolding(c)) {
                // Contracts merge by maximum, so two orders for the same product reserve the
                // larger amount rather than the sum. A contract can raise a machine reservation
                // but never lower it.
                reserve.merge(c.def().product(), c.def().amount(), Math::max);
            }
        }
        if (difficulty.snipesGlobal()) {
            match.contracts().global()
                    .filter(this::isWorthHolding)
                    .ifPresent(c -> reserve.merge(c.def().product(), c.def().amount(), Math::max));
        }
        return reserve;
    }

    /** True when the reward is at least what the goods would fetch at base price. */
    private boolean contractBeatsMarket(Contract contract) {
        long base = match.prices().basePrice(contract.def().product()).map(Coins::amount).orElse(0L);
        // Compares against the base price, while isWorthHolding uses the current sell quote. A
        // contract can therefore be worked but not reserved, or the reverse.
        return actions.contractReward(contract).amount() >= base * contract.def().amount();
    }

    /** Worth holding iff the bag can hold the order AND the reward beats selling the goods now. */
    private boolean isWorthHolding(Contract contract) {
        var carried = match.inventory().container(bot, ContainerKind.CARRIED);
        if (carried.capacity() < contract.def().amount()) {
            return false; // the bag can never hold the full order
        }
        long marketValue = match.prices().quote(contract.def().product())
                .map(q -> q.sellPrice().amount() * contract.def().amount())
                .orElse(0L);
        return actions.contractReward(contract).amount() >= marketValue;
    }

    /** True when a market-timing bot carries something priced below 95% of base. */
    private boolean shouldStoreInsteadOfSelling(GoodsContainer carried) {
        // Non-timing tiers never bank goods on price grounds.
        if (!difficulty.timesMarket()) {
            return false;
        }
        for (ProductKey product : carried.snapshot().keySet()) {
            if (priceRatioPercent(product) < 95) {
                return true;
            }
        }
        return false;
    }

    private int priceRatioPercent(ProductKey product) {
        long base = match.prices().basePrice(product).map(Coins::amount).orElse(0L);
        // Without a positive base price the product reads as exactly 100 %, which also avoids
        // dividing by zero.
        if (base <= 0) {
            return 100;
        }
        // A missing quote also reads as 100 %. Integer division truncates, so current 9 on base 8
        // gives 112.
        long current = match.prices().quote(product).map(PriceQuote::sellPrice).map(Coins::amount).orElse(base);
        return (int) (current * 100 / base);
    }

    private long remainingMillis() {
        // Clamped at zero, so callers see no negative time once running time passes the match
        // duration.
        return Math.max(0, match.rules().durationMillis() - match.runningMillis());
    }
}
