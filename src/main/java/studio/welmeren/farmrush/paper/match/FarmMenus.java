/*
 * Builds the chest-style menus players use during a match: mode selection before joining, and
 * in-match screens for the feeder, upgrades, storage, market and contracts. Each open method
 * creates a Menu whose populate lambda reads live state from the match context and places buttons
 * through the screen layout store. Layout ids that resolve to no slot are silently skipped. Click
 * handlers first check that the player still stands near the relevant station, then run a match
 * action and report its ActionResult through a shared feedback helper. Every purchase or transfer
 * ends by refreshing the player's sidebar. Navigation between screens is deferred to the next tick
 * and only happens while a menu is still open.
 */
package studio.welmeren.farmrush.paper.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import studio.welmeren.farmrush.core.bot.BotDifficulty;
import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.catalog.ContractRules;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.economy.Transaction;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.market.PriceQuote;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.production.Feeder;
import studio.welmeren.farmrush.paper.gui.MenuScreen;
import studio.welmeren.farmrush.paper.gui.MenuStore;
import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.presentation.Effects;
import studio.welmeren.farmrush.paper.presentation.MatchHud;
import studio.welmeren.farmrush.paper.presentation.Menu;
import studio.welmeren.farmrush.paper.presentation.Messages;
import studio.welmeren.farmrush.paper.render.FarmLayout;

/**
 * Farm inventory menus, built on the shared {@link Menu} primitive: mode
 * selection, feeder, upgrades, storage, market and contracts.
 */
final class FarmMenus {

    /** Squared distance within which a player may use a station's menu. */
    static final double STATION_REACH_SQUARED = 36d;

    /**
     * Units bought by the middle feeder button; it is also used as that button's stack size, so
     * the icon shows the batch count.
     */
    private static final int FEED_BATCH = 5;
    /** Slot offset from a product button to its extra "all" button two rows below. */
    private static final int ALL_ROW = 18;

    /**
     * Supplies per-player settings such as bot fill and difficulty, arena counts, item and GUI
     * integrations, next-tick scheduling, menu closing and sidebar refreshes for every screen
     * here.
     */
    private final MatchManager manager;
    /**
     * Resolves each screen's row count, title and per-button slot, and decorates icons; a negative
     * slot means the layout has no place for that button id.
     */
    private final MenuStore layouts;

    /**
     * Both collaborators are stored as given and shared by every menu this instance opens.
     */
    FarmMenus(MatchManager manager, MenuStore layouts) {
        this.manager = manager;
        this.layouts = layouts;
    }

    /**
     * The populate lambda reads the player's bot-fill flag and difficulty once, so every button's
     * lore and each mode's withBots argument reflect the values current when the menu is built.
     */
    void openModeSelector(Player player) {
        open(player, new Menu(player.getServer(), layouts.rows(MenuScreen.MODES),
                menuTitle(MenuScreen.MODES, layouts.rows(MenuScreen.MODES), "menu.modes.title"), menu -> {
            closeButton(menu, MenuScreen.MODES);
            boolean fillBots = manager.fillWithBotsOf(player);
            BotDifficulty difficulty = manager.difficultyOf(player);
            String diffName = Messages.plain("difficulty." + difficulty.id());
            // Open and total counts are summed across every MatchMode for the header; for example,
            // modes with 2/3, 0/1 and 1/1 open arenas show 3 open of 5 total.
            int totalOpen = 0;
            int totalArenas = 0;
            for (MatchMode m : MatchMode.values()) {
                totalOpen += manager.openArenasForMode(m);
                totalArenas += manager.arenasForMode(m);
            }
            place(menu, MenuScreen.MODES, "header", button("menu-header-modes", Material.COMPASS, 1,
                    Messages.text("menu.modes.header"), List.of(
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.modes.header-arenas", "open", totalOpen, "total", totalArenas),
                            Messages.text("menu.modes.header-bot",
                                    "state", Messages.plain(fillBots ? "menu.badge.on" : "menu.badge.off"),
                                    "level", diffName))), null);
            // SOLO always passes true for withBots, so its lore always shows the vs-bot line and
            // its join always asks for bots, regardless of the toggle.
            modeButton(menu, Material.WHEAT, MatchMode.SOLO, true, diffName);
            modeButton(menu, Material.IRON_SWORD, MatchMode.ONE_VS_ONE, fillBots, diffName);
            modeButton(menu, Material.GOLDEN_SWORD, MatchMode.ONE_VS_ONE_VS_ONE, fillBots, diffName);
            modeButton(menu, Material.RED_BANNER, MatchMode.TWO_VS_TWO, fillBots, diffName);
            modeButton(menu, Material.DIAMOND_SWORD, MatchMode.ONE_VS_ONE_VS_ONE_VS_ONE, fillBots, diffName);
            placeDivider(menu, MenuScreen.MODES);
            var botToggle = button("menu-bot-toggle", Material.VILLAGER_SPAWN_EGG,
                    1, Messages.text(fillBots ? "menu.modes.fill-on" : "menu.modes.fill-off"),
                    List.of(Messages.text(fillBots ? "menu.badge.on" : "menu.badge.off"),
                            Messages.text("menu.arena.divider"), Messages.text("menu.modes.fill-info")));
            if (fillBots) Menu.glint(botToggle);
            // The toggle only flips the setting through the manager; nothing on this screen is
            // rebuilt by this handler.
            place(menu, MenuScreen.MODES, "bot-toggle", botToggle, (p, c) -> {
                Effects.menuClick(p);
                manager.toggleFillWithBots(p);
            });
            // The switch expression has no default, so it must cover every BotDifficulty constant;
            // adding a difficulty without a case here stops compilation.
            String badgeKey = switch (difficulty) {
                case EASY -> "menu.badge.diff-easy";
                case NORMAL -> "menu.badge.diff-normal";
                case HARD -> "menu.badge.diff-hard";
            };
            // Stack size is ordinal() + 1, so the first declared difficulty shows one item, the
            // second two and the third three.
            place(menu, MenuScreen.MODES, "difficulty", button("menu-difficulty", Material.EXPERIENCE_BOTTLE,
                    difficulty.ordinal() + 1, Messages.text("menu.modes.difficulty", "level", diffName),
                    List.of(Messages.text(badgeKey), Messages.text("menu.arena.divider"),
                            Messages.text("menu.modes.difficulty-info"))), (p, c) -> {
                Effects.menuClick(p);
                manager.cycleDifficulty(p);
            });
            // Under a glyph GUI applyArenaFrame does nothing, so only the placed buttons appear.
            applyArenaFrame(menu);
        }));
    }

    /**
     * Lore depends on whether the mode has any arenas at all, not on how many are currently open,
     * so a mode whose arenas are all busy still shows the ready badge and the click-to-play hint.
     */
    private void modeButton(Menu menu, Material icon, MatchMode mode, boolean withBots, String diffName) {
        String key = "menu.modes." + mode.id();
        int totalArenas = manager.arenasForMode(mode);
        int openArenas = manager.openArenasForMode(mode);
        List<Component> lore = new ArrayList<>();
        lore.add(Messages.text(totalArenas > 0 ? "menu.badge.ready" : "menu.badge.no-arena"));
        lore.add(Messages.text("menu.arena.divider"));
        lore.add(Messages.text(key + "-info"));
        // Team modes get an extra line about team splits in addition to their bot or PvP line.
        if (mode.hasTeams()) lore.add(Messages.text("menu.modes.teams-split"));
        if (withBots) {
            lore.add(Messages.text("menu.modes.vs-bot", "level", diffName));
        } else {
            // Without bots the lore states the mode's target player count instead of a difficulty.
            lore.add(Messages.text("menu.modes.pvp", "players", mode.targetPlayers()));
        }
        if (totalArenas > 0) {
            lore.add(Messages.text("menu.modes.arenas-ready", "open", openArenas, "total", totalArenas));
            lore.add(Messages.text("menu.arena.divider"));
            lore.add(Messages.text("menu.modes.click-play"));
        } else {
            lore.add(Messages.text("menu.modes.no-arena"));
        }
        var item = button("menu-mode-" + mode.id(), icon, 1, Messages.text(key), lore);
        // Only the solo card can glow, and only when at least one arena supports it.
        if (mode == MatchMode.SOLO && totalArenas > 0) Menu.glint(item);
        place(menu, MenuScreen.MODES, "mode-" + mode.id(), item, (p, c) -> {
            Effects.menuClick(p);
            // The menu close is requested first and the join runs a tick later; the join reads the
            // difficulty again at that moment, so a difficulty changed after the menu was built is
            // still honoured.
            manager.closeMenuSoon(p);
            manager.nextTick(() -> manager.joinMode(p, mode, withBots, manager.difficultyOf(p), null));
        });
    }

    /**
     * The feeder screen shows stock, pen occupancy and purchase buttons; every purchase on it uses
     * the plot's feeder location as the reach anchor, including chickens.
     */
    void openFarm(Player player, ArenaMatch match, int plot) {
        PlayerId id = new PlayerId(player.getUniqueId());
        Location at = layout(match).feeder(plot);
        String starter = match.context.catalog().farm().starterAnimal();
        // The farm's starter animal must exist in the catalog; otherwise orElseThrow raises
        // NoSuchElementException before any menu opens.
        AnimalDef chicken = match.context.catalog().animal(starter).orElseThrow();
        open(player, new Menu(player.getServer(), layouts.rows(MenuScreen.FEEDER),
                menuTitle(MenuScreen.FEEDER, layouts.rows(MenuScreen.FEEDER), "menu.feeder.title"), menu -> {
            closeButton(menu, MenuScreen.FEEDER);
            // A player without a feeder, for example someone in the match with no farm, gets only
            // the close button and frame.
            if (match.context.production().feeder(id).isEmpty()) {
                applyArenaFrame(menu);
                return;
            }
            Feeder feeder = match.context.production().feeder(id).orElseThrow();
            int animals = match.context.production().animals(id).size();
            int pen = match.context.production().penSlots(id);
            long coins = match.context.economy().balanceOf(id).amount();
            // Prices are derived from the feeder's free room: with capacity 20 and 14 units, free
            // is 6, so fillPrice is cost(match, 6), while onePrice and batchPrice use 1 and 5.
            int free = feeder.free();
            long onePrice = cost(match, 1);
            long batchPrice = cost(match, FEED_BATCH);
            long fillPrice = cost(match, free);
            var feedBar = Menu.progressBar(feeder.units(), feeder.capacity());
            String penBar = Menu.progressBar(animals, pen);
            place(menu, MenuScreen.FEEDER, "balance", info(player, match, List.of(
                    Messages.text("menu.feeder.stock",
                            "units", feeder.units(), "capacity", feeder.capacity()),
                    Messages.text("menu.feeder.pen",
                            "count", animals, "capacity", pen))), null);
            place(menu, MenuScreen.FEEDER, "feed", button("menu-feed", Material.WHEAT, 1,
                    Messages.text("menu.feeder.one"),
                    List.of(Messages.text(free == 0 ? "menu.badge.full"
                                    : coins >= onePrice ? "menu.badge.available" : "menu.badge.need-coins"),
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.feeder.price", "price", onePrice),
                            Messages.text("menu.arena.bar", "bar", feedBar,
                                    "current", feeder.units(), "max", feeder.capacity()))),
                    (p, c) -> buyFeed(p, match, at, 1));
            place(menu, MenuScreen.FEEDER, "feed-batch", button("menu-feed", Material.WHEAT, FEED_BATCH,
                    Messages.text("menu.feeder.batch", "units", FEED_BATCH),
                    List.of(Messages.text(free < FEED_BATCH ? "menu.badge.full"
                                    : coins >= batchPrice ? "menu.badge.available" : "menu.badge.need-coins"),
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.feeder.price", "price", batchPrice))),
                    (p, c) -> buyFeed(p, match, at, FEED_BATCH));
            place(menu, MenuScreen.FEEDER, "fill", button("menu-fill", Material.HAY_BLOCK, 1,
                    Messages.text("menu.feeder.fill"),
                    List.of(Messages.text(free == 0 ? "menu.badge.full"
                                    : coins >= fillPrice ? "menu.badge.available" : "menu.badge.need-coins"),
                            Messages.text("menu.arena.divider"),
                            free == 0 ? Messages.text("menu.feeder.full")
                                    : Messages.text("menu.feeder.fill-price", "units", free, "price", fillPrice))),
                    (p, c) -> buyFeed(p, match, at, Math.max(1, free)));
            placeDivider(menu, MenuScreen.FEEDER);
            place(menu, MenuScreen.FEEDER, "stats", button("menu-farm-stats", Material.CLOCK,
                    1, Messages.text("menu.feeder.telemetry"), List.of(
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.feeder.stock", "units", feeder.units(), "capacity", feeder.capacity()),
                            Messages.text("menu.arena.bar", "bar", feedBar,
                                    "current", feeder.units(), "max", feeder.capacity()),
                            Messages.text("menu.feeder.pen", "count", animals, "capacity", pen),
                            Messages.text("menu.arena.bar", "bar", penBar,
                                    "current", animals, "max", pen))), null);
            // Chickens are buyable only with a free pen slot and enough coins; a full pen shows
            // the full badge before coins are considered.
            boolean canBuyChicken = animals < pen && coins >= chicken.price().amount();
            var chickenIcon = button("menu-chicken", Material.CHICKEN_SPAWN_EGG, 1,
                    Messages.text("menu.feeder.chicken"), List.of(
                            Messages.text(animals >= pen ? "menu.badge.full"
                                    : canBuyChicken ? "menu.badge.available" : "menu.badge.need-coins"),
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.feeder.price", "price", chicken.price().amount()),
                            Messages.text("menu.feeder.pen", "count", animals, "capacity", pen),
                            Messages.text("menu.arena.bar", "bar", penBar,
                                    "current", animals, "max", pen)));
            if (canBuyChicken) Menu.glint(chickenIcon);
            place(menu, MenuScreen.FEEDER, "chicken", chickenIcon, (p, c) -> buyChicken(p, match, at, starter));
            // The upgrades entry appears only if the catalog defines at least one machine or
            // upgrade.
            if (!match.context.catalog().machines().isEmpty() || !match.context.catalog().upgrades().isEmpty()) {
                int affordable = affordableUpgradesAndMachines(match, id, plot);
                List<Component> upgradeLore = new ArrayList<>();
                upgradeLore.add(Messages.text(affordable > 0 ? "menu.badge.available" : "menu.badge.locked"));
                upgradeLore.add(Messages.text("menu.arena.divider"));
                upgradeLore.add(Messages.text("menu.upgrades.open-info"));
                // The affordable-count line is added only when something can actually be bought.
                if (affordable > 0) upgradeLore.add(Messages.text("menu.upgrades.affordable-count", "count", affordable));
                var upgradeIcon = button("menu-upgrades", Material.ANVIL,
                        Math.max(1, affordable), Messages.text("menu.upgrades.open"), upgradeLore);
                if (affordable > 0) Menu.glint(upgradeIcon);
                place(menu, MenuScreen.FEEDER, "upgrades", upgradeIcon, (p, c) -> {
                    Effects.menuClick(p);
                    // Opening is deferred a tick and skipped if the player has closed the menu
                    // meanwhile, so a quick close is not overridden by a reopen.
                    manager.nextTick(() -> { if (Menu.isOpen(p)) openUpgrades(p, match, plot); });
                });
            }
            applyArenaFrame(menu);
        }));
    }

    /**
     * Counts catalog machines and upgrades the player could buy right now, for the feeder screen's
     * upgrades badge.
     */
    private static int affordableUpgradesAndMachines(ArenaMatch match, PlayerId id, int plot) {
        long coins = match.context.economy().balanceOf(id).amount();
        var catalog = match.context.catalog();
        int count = 0;
        int ownedMachines = match.context.production().machines(id).size();
        int room = machineRoom(match, plot);
        for (var machine : catalog.machines().values()) {
            // Each machine is checked on its own against the same room and balance: with room 2,
            // one owned machine and 100 coins, two unlocked machines costing 50 each count as 2.
            if (ownedMachines < room && match.context.unlocked("machine:" + machine.key())
                    && coins >= machine.price().amount()) {
                count++;
            }
        }
        for (var type : UpgradeType.values()) {
            java.util.Optional<UpgradeDef> def = catalog.upgrade(type);
            // Missing definitions and already-owned upgrades are skipped before any price or
            // unlock check.
            if (def.isEmpty() || match.context.upgrades().has(id, type)) continue;
            String ref = "upgrade:" + type.name().toLowerCase(Locale.ROOT);
            // An upgrade with no requirement counts as having its prerequisite met; otherwise the
            // required type must already be owned.
            boolean prereqMet = def.get().requires().map(r -> match.context.upgrades().has(id, r)).orElse(true);
            if (prereqMet && match.context.unlocked(ref) && coins >= def.get().price().amount()) count++;
        }
        return count;
    }

    /**
     * Feed prices come from the match actions; when feedCost yields no value the price reads as 0.
     */
    private static long cost(ArenaMatch match, int units) {
        return match.actions.feedCost(units).map(money -> money.amount()).orElse(0L);
    }

    private void buyFeed(Player player, ArenaMatch match, Location at, int units) {
        // Out-of-reach clicks stop here; near() already played the error effect and sent the
        // too-far message.
        if (!near(player, at)) return;
        ActionResult<Integer> bought = match.actions.buyFeed(new PlayerId(player.getUniqueId()), units);
        // The success message reports the requested units; limit and funds failures get their own
        // keys, any other reason uses the generic message.
        feedback(player, bought, Messages.chat("menu.feeder.bought-feed", "units", units),
                Map.of(FailureReason.LIMIT_REACHED, "menu.feeder.no-room",
                        FailureReason.INSUFFICIENT_FUNDS, "menu.feeder.no-money"));
        if (bought.isSuccess()) {
            Effects.buyFeed(player);
            // The feed animation plays at the feeder location on success only.
            Effects.feedBought(match.animations, at);
        }
        // The sidebar refresh runs for failed attempts too, keeping the displayed balance and
        // stock in step with the actions.
        manager.refreshSidebar(match, player);
    }

    private void buyChicken(Player player, ArenaMatch match, Location at, String animal) {
        if (!near(player, at)) return;
        // The animal key passed in is the farm's starter animal chosen when the feeder screen was
        // built.
        ActionResult<ProducerId> bought = match.actions.buyAnimal(new PlayerId(player.getUniqueId()), animal);
        feedback(player, bought, Messages.chat("menu.feeder.bought-chicken"),
                Map.of(FailureReason.LIMIT_REACHED, "menu.feeder.pen-full",
                        FailureReason.INSUFFICIENT_FUNDS, "menu.feeder.no-money"));
        if (bought.isSuccess()) {
            Effects.buyAnimal(player);
            // After a successful purchase the renderer is synced, since the player's set of
            // producers has changed.
            match.renderer.sync();
        }
        manager.refreshSidebar(match, player);
    }

    /**
     * The upgrades screen: up to four machines, then every upgrade the catalog
     * defines. Each entry's lore tells whether it is owned, locked by the
     * timeline, waiting on a previous upgrade, affordable or short of coins.
     */
    void openUpgrades(Player player, ArenaMatch match, int plot) {
        // The feeder location doubles as the reach anchor for machine and upgrade purchases on
        // this screen.
        PlayerId id = new PlayerId(player.getUniqueId());
        Location at = layout(match).feeder(plot);
        open(player, new Menu(player.getServer(), layouts.rows(MenuScreen.UPGRADES),
                menuTitle(MenuScreen.UPGRADES, layouts.rows(MenuScreen.UPGRADES), "menu.upgrades.title"), menu -> {
            // Back returns to the feeder screen for the same plot.
            backButton(menu, MenuScreen.UPGRADES, p -> openFarm(p, match, plot));
            closeButton(menu, MenuScreen.UPGRADES);
            // Same no-feeder guard as the feeder screen: only navigation buttons and the frame are
            // shown.
            if (match.context.production().feeder(id).isEmpty()) {
                applyArenaFrame(menu);
                return;
            }
            // Coins are read once at build time; all badges and glints on this screen compare
            // against that figure.
            long coins = match.context.economy().balanceOf(id).amount();
            place(menu, MenuScreen.UPGRADES, "balance", info(player, match, List.of()), null);

            var catalog = match.context.catalog();
            int machineIndex = 0;
            for (var machine : catalog.machines().values()) {
                // The counter is checked before it is incremented, so at most four machines are
                // placed, under ids machine-1 to machine-4, in catalog iteration order.
                if (machineIndex > 3) break;
                // Owned count and room are the same for every machine card; the owned badge means
                // the plot's machine room is full, not that this particular machine was bought.
                int owned = match.context.production().machines(id).size();
                int capacity = machineRoom(match, plot);
                boolean unlocked = match.context.unlocked("machine:" + machine.key());
                List<Component> lore = new ArrayList<>();
                // Badge priority: timeline lock first, then full room, then affordability.
                if (!unlocked) {
                    lore.add(Messages.text("menu.badge.stage-lock"));
                } else if (owned >= capacity) {
                    lore.add(Messages.text("menu.badge.owned"));
                } else if (coins >= machine.price().amount()) {
                    lore.add(Messages.text("menu.badge.available"));
                } else {
                    lore.add(Messages.text("menu.badge.need-coins"));
                }
                lore.add(Messages.text("menu.arena.divider"));
                lore.add(Messages.text("menu.upgrades.recipe",
                        "amount", machine.inputAmount(),
                        "input", Messages.product(machine.input().value()),
                        "output", Messages.product(machine.output().value()),
                        "seconds", machine.processMillis() / 1000L));
                lore.add(Messages.text("menu.upgrades.price", "price", machine.price().amount()));
                if (!unlocked) {
                    lore.add(unlocksIn(match, "machine:" + machine.key()));
                } else {
                    lore.add(Messages.text("menu.upgrades.owned-machines",
                            "count", owned, "capacity", capacity));
                    if (owned >= capacity) {
                        // owned badge already explains this card
                    } else if (coins >= machine.price().amount()) {
                        lore.add(Messages.text("menu.arena.divider"));
                        lore.add(Messages.text("menu.upgrades.click-buy"));
                    } else {
                        // The shortfall is price minus balance, for example 120 - 85 = 35 coins.
                        lore.add(Messages.text("menu.upgrades.missing-coins",
                                "coins", machine.price().amount() - coins));
                    }
                }
                var icon = button(machine.key(), Material.SMOKER, 1,
                        Messages.text("menu.upgrades.machine",
                                "name", Messages.machine(machine.key())), lore);
                // A machine card glows only when it is unlocked, fits and is affordable, matching
                // the available badge.
                if (unlocked && owned < capacity && coins >= machine.price().amount()) Menu.glint(icon);
                machineIndex++;
                // Slot ids use the post-increment counter, so the first machine lands on
                // machine-1.
                place(menu, MenuScreen.UPGRADES, "machine-" + machineIndex, icon,
                        (p, c) -> buyMachine(p, match, at, plot, machine.key()));
            }

            // Every UpgradeType with a catalog definition gets a card; types without one are
            // skipped and leave their layout slot empty.
            for (var type : UpgradeType.values()) {
                java.util.Optional<UpgradeDef> def = catalog.upgrade(type);
                if (def.isEmpty()) continue;
                String key = "menu.upgrades." + type.name().toLowerCase(Locale.ROOT);
                boolean owned = match.context.upgrades().has(id, type);
                // missing holds the required upgrade only while the player lacks it; when there is
                // no requirement or it is owned, it is empty.
                java.util.Optional<UpgradeType> missing = def.get().requires()
                        .filter(required -> !match.context.upgrades().has(id, required));
                String reference = "upgrade:" + type.name().toLowerCase(Locale.ROOT);
                boolean unlocked = match.context.unlocked(reference);
                List<Component> lore = new ArrayList<>();
                // Badge priority: owned, then timeline lock, then a missing prerequisite, then
                // affordability.
                if (owned) {
                    lore.add(Messages.text("menu.badge.owned"));
                } else if (!unlocked) {
                    lore.add(Messages.text("menu.badge.stage-lock"));
                } else if (missing.isPresent()) {
                    lore.add(Messages.text("menu.badge.requires"));
                } else if (coins >= def.get().price().amount()) {
                    lore.add(Messages.text("menu.badge.available"));
                } else {
                    lore.add(Messages.text("menu.badge.need-coins"));
                }
                lore.add(Messages.text("menu.arena.divider"));
                // Every upgrade's info line receives the definition's extraCapacity, whether or
                // not that message uses it.
                lore.add(Messages.text(key + "-info", "extra", def.get().extraCapacity()));
                if (!unlocked) lore.add(unlocksIn(match, reference));
                if (owned) {
                    lore.add(Messages.text("menu.upgrades.owned"));
                } else {
                    lore.add(Messages.text("menu.upgrades.price", "price", def.get().price().amount()));
                    // When a prerequisite is missing, its localized name is shown so the player
                    // knows what to buy first.
                    missing.ifPresent(required -> lore.add(Messages.text("menu.upgrades.locked",
                            "name", Messages.plain("menu.upgrades." + required.name().toLowerCase(Locale.ROOT)))));
                    // Buy hints and shortfalls appear only once the upgrade is both unlocked and
                    // free of prerequisites.
                    if (unlocked && missing.isEmpty()) {
                        if (coins >= def.get().price().amount()) {
                            lore.add(Messages.text("menu.arena.divider"));
                            lore.add(Messages.text("menu.upgrades.click-buy"));
                        } else {
                            lore.add(Messages.text("menu.upgrades.missing-coins",
                                    "coins", def.get().price().amount() - coins));
                        }
                    }
                }
                // Owned upgrades switch to a lime dye icon; the rest use the type's own material.
                var icon = button("menu-upgrade", owned ? Material.LIME_DYE
                        : upgradeIcon(type), 1, Messages.text(key), lore);
                // Owned upgrades also glow, so a glint here means either owned or ready to buy.
                if (owned || (unlocked && missing.isEmpty() && coins >= def.get().price().amount())) Menu.glint(icon);
                place(menu, MenuScreen.UPGRADES, "upgrade-" + type.name().toLowerCase(Locale.ROOT), icon,
                        (p, c) -> buyUpgrade(p, match, at, type));
            }
            applyArenaFrame(menu);
        }));
    }

    private static Component unlocksIn(ArenaMatch match, String reference) {
        // Time left is the reference's unlock moment minus the match's running time; an unlock at
        // 300000 ms with 240000 ms elapsed shows 60000 ms on the clock.
        long left = match.context.timeline().unlocksAtMillis(reference) - match.context.runningMillis();
        return Messages.text("menu.upgrades.unlocks-in", "time", MatchHud.clock(left));
    }

    /** Machines a plot can hold: the smaller of the farm's machine slots and the plot's machine spots. */
    private static int machineRoom(ArenaMatch match, int plot) {
        // With 3 machine slots in the farm definition and 2 machine spots on the plot, the room is
        // 2.
        return Math.min(match.context.catalog().farm().machineSlots(),
                match.arena.settings().plot(plot).machines().size());
    }

    private void buyMachine(Player player, ArenaMatch match, Location at, int plot, String key) {
        if (!near(player, at)) return;
        PlayerId id = new PlayerId(player.getUniqueId());
        // The room check is repeated here because it depends on the plot, which the action call
        // does not receive.
        if (match.context.production().machines(id).size() >= machineRoom(match, plot)) {
            Effects.error(player);
            player.sendActionBar(Messages.chat("menu.upgrades.machines-full"));
            return;
        }
        ActionResult<ProducerId> bought = match.actions.buyMachine(id, key);
        feedback(player, bought, Messages.chat("menu.upgrades.bought-machine", "name", Messages.machine(key)),
                Map.of(FailureReason.LIMIT_REACHED, "menu.upgrades.machines-full",
                        FailureReason.LOCKED, "menu.upgrades.not-yet",
                        FailureReason.INSUFFICIENT_FUNDS, "menu.upgrades.no-money"));
        if (bought.isSuccess()) {
            Effects.buyMachine(player);
            match.renderer.sync();
        }
        manager.refreshSidebar(match, player);
    }

    private void buyUpgrade(Player player, ArenaMatch match, Location at, UpgradeType type) {
        if (!near(player, at)) return;
        // The timeline unlock is checked before calling the action so a locked upgrade gets the
        // not-yet message directly.
        if (!match.context.unlocked("upgrade:" + type.name().toLowerCase(Locale.ROOT))) {
            Effects.error(player);
            player.sendActionBar(Messages.chat("menu.upgrades.not-yet"));
            return;
        }
        ActionResult<UpgradeType> bought = match.actions.buyUpgrade(new PlayerId(player.getUniqueId()), type);
        feedback(player, bought,
                Messages.chat("menu.upgrades.bought",
                        "name", Messages.plain("menu.upgrades." + type.name().toLowerCase(Locale.ROOT))),
                Map.of(FailureReason.LIMIT_REACHED, "menu.upgrades.already",
                        FailureReason.LOCKED, "menu.upgrades.need-previous",
                        FailureReason.INSUFFICIENT_FUNDS, "menu.upgrades.no-money"));
        if (bought.isSuccess()) {
            Effects.buyUpgrade(player);
            match.renderer.sync();
        }
        manager.refreshSidebar(match, player);
    }

    private static Material upgradeIcon(UpgradeType type) {
        // An exhaustive switch over UpgradeType; a new type needs an icon here before the code
        // compiles.
        return switch (type) {
            case PEN -> Material.OAK_FENCE;
            case BACKPACK -> Material.LEATHER;
            case STORAGE -> Material.BARREL;
            case FEEDER -> Material.COMPOSTER;
            case PROXIMITY -> Material.IRON_INGOT;
            case COLLECTOR -> Material.HOPPER;
        };
    }

    void openStorage(Player player, ArenaMatch match, int plot) {
        PlayerId id = new PlayerId(player.getUniqueId());
        Location at = layout(match).storage(plot);
        // Storage uses one extra row when the player has extra buttons, leaving room for the
        // take-all row two rows below each product.
        int rowCount = rows(player, MenuScreen.STORAGE);
        open(player, new Menu(player.getServer(), rowCount,
                menuTitle(MenuScreen.STORAGE, rowCount, "menu.storage.title"), menu -> {
            closeButton(menu, MenuScreen.STORAGE);
            // Without a feeder the storage screen is left empty apart from the close button and
            // frame.
            if (match.context.production().feeder(id).isEmpty()) {
                applyArenaFrame(menu);
                return;
            }
            GoodsContainer carried = match.context.inventory().container(id, ContainerKind.CARRIED);
            GoodsContainer storage = match.context.inventory().container(id, ContainerKind.STORAGE);
            place(menu, MenuScreen.STORAGE, "balance", info(player, match, List.of(
                    Messages.text("menu.storage.deposit-info",
                            "used", carried.used(), "capacity", carried.capacity(),
                            "stored", storage.used(), "room", storage.capacity()),
                    Messages.text("menu.arena.bar", "bar",
                            Menu.progressBar(storage.used(), storage.capacity()),
                            "current", storage.used(), "max", storage.capacity()))), null);
            // Depositing needs items in the backpack and room in storage; otherwise the badge says
            // full if storage has no room, or empty if the backpack is empty.
            boolean canDeposit = carried.used() > 0 && storage.free() > 0;
            var depositBtn = button("menu-deposit", Material.HOPPER, 1,
                    Messages.text("menu.storage.deposit"), List.of(
                            Messages.text(canDeposit ? "menu.badge.ready"
                                    : storage.free() == 0 ? "menu.badge.full" : "menu.badge.empty"),
                            Messages.text("menu.arena.divider"),
                            Messages.text("menu.storage.deposit-info",
                                    "used", carried.used(), "capacity", carried.capacity(),
                                    "stored", storage.used(), "room", storage.capacity())));
            if (canDeposit) Menu.glint(depositBtn);
            place(menu, MenuScreen.STORAGE, "deposit", depositBtn, (p, c) -> deposit(p, match, at));
            placeDivider(menu, MenuScreen.STORAGE);
            int index = 0;
            // Only the first five entries of the storage snapshot are shown, in the snapshot's
            // iteration order; further products have no button.
            for (var entry : storage.snapshot().entrySet()) {
                if (index >= 5) break;
                ProductKey product = entry.getKey();
                index++;
                String buttonId = "product-" + index;
                int slot = layouts.slot(MenuScreen.STORAGE, buttonId);
                // The take-all button sits two rows below the product slot and is placed only if
                // the product id has a slot in the layout.
                if (slot >= 0 && manager.integrations.extraButtons(player.getUniqueId())) {
                    set(menu, slot + ALL_ROW, button("menu-all", Material.CHEST, 1,
                            Messages.text("menu.storage.take-all-button",
                                    "product", MatchManager.productName(product.value())), List.of()),
                            (p, c) -> withdraw(p, match, at, product, entry.getValue()));
                }
                place(menu, MenuScreen.STORAGE, buttonId, Menu.button(icon(manager.integrations, product), entry.getValue(),
                        Messages.text("menu.storage.item",
                                "product", MatchManager.productName(product.value()), "count", entry.getValue()),
                        List.of(Messages.text("menu.arena.divider"),
                                Messages.text("menu.storage.take-one"),
                                Messages.text("menu.storage.take-all"))),
                        (p, c) -> withdraw(p, match, at, product, c.isRightClick() ? entry.getValue() : 1));
            }
            // The empty placeholder is placed only when storage holds nothing.
            if (storage.used() == 0) place(menu, MenuScreen.STORAGE, "empty", button("menu-empty", Material.BARREL, 1,
                    Messages.text("menu.storage.empty"),
                    List.of(Messages.text("menu.badge.empty"),
                            Messages.text("menu.arena.divider"), Messages.text("menu.storage.empty-info"))), null);
            applyArenaFrame(menu);
        }));
    }

    private void deposit(Player player, ArenaMatch match, Location at) {
        if (!near(player, at)) return;
        ActionResult<Integer> moved = match.actions.depositAll(new PlayerId(player.getUniqueId()));
        // The success text is built only on success, where value() holds the number of items
        // moved.
        feedback(player, moved, moved.isSuccess() ? Messages.chat("menu.storage.deposited", "count", moved.value())
                        : Component.empty(),
                Map.of(FailureReason.INSUFFICIENT_GOODS, "menu.storage.backpack-empty",
                        FailureReason.INVENTORY_FULL, "menu.storage.storage-full"));
        if (moved.isSuccess()) Effects.storage(player);
        manager.refreshSidebar(match, player);
    }

    private void withdraw(Player player, ArenaMatch match, Location at, ProductKey product, int amount) {
        if (!near(player, at)) return;
        ActionResult<Integer> moved = match.actions.withdraw(new PlayerId(player.getUniqueId()), product, amount);
        if (moved.isSuccess()) {
            Effects.storage(player);
            // The withdrawn message is sent only when notifyReadyOrders returns false, so that its
            // notice stays on the action bar.
            if (!manager.notifyReadyOrders(match, player)) {
                player.sendActionBar(Messages.chat("menu.storage.withdrawn", "count", moved.value()));
            }
        } else {
            // Failures other than a full backpack get the generic cannot message.
            feedback(player, moved, Component.empty(),
                    Map.of(FailureReason.INVENTORY_FULL, "farm.backpack-full"));
        }
        manager.refreshSidebar(match, player);
    }

    void openMarket(Player player, ArenaMatch match) {
        PlayerId id = new PlayerId(player.getUniqueId());
        // Both the market and contracts screens use the market location as their reach anchor.
        Location at = layout(match).market();
        // The market, like storage, gains a row for sell-all buttons when extra buttons are
        // enabled.
        int rowCount = rows(player, MenuScreen.MARKET);
        open(player, new Menu(player.getServer(), rowCount,
                menuTitle(MenuScreen.MARKET, rowCount, "menu.market.title"), menu -> {
            closeButton(menu, MenuScreen.MARKET);
            if (match.context.production().feeder(id).isEmpty()) {
                applyArenaFrame(menu);
                return;
            }
            GoodsContainer carried = match.context.inventory().container(id, ContainerKind.CARRIED);
            List<Component> headerLore = new ArrayList<>();
            var dynamics = match.context.catalog().dynamics();
            // The countdown to the next price cycle appears only when the percent range lets
            // prices move.
            if (dynamics.minPercent() != dynamics.maxPercent()) {
                // Time left is the cycle length minus the position within the current cycle: with
                // 60000 ms cycles and 130000 ms elapsed, 130000 % 60000 = 10000, so 50000 ms
                // remain.
                long left = dynamics.cycleMillis() - match.context.runningMillis() % dynamics.cycleMillis();
                headerLore.add(Messages.text("menu.market.next-cycle", "time", MatchHud.clock(left)));
            }
            place(menu, MenuScreen.MARKET, "balance", info(player, match, headerLore), null);
            // Quotes are copied into a list and sorted by product key so button order stays stable
            // between openings.
            List<PriceQuote> quotes = new ArrayList<>(match.context.prices().board().values());
            quotes.sort((a, b) -> a.product().value().compareTo(b.product().value()));
            int index = 0;
            for (PriceQuote quote : quotes) {
                // At most seven products are shown, as product-1 to product-7.
                if (index >= 7) break;
                ProductKey product = quote.product();
                int have = carried.count(product);
                // A missing base price reads as 0, which disables the glint below and yields a
                // flat trend.
                long base = match.context.prices().basePrice(product).map(m -> m.amount()).orElse(0L);
                index++;
                String entryId = "product-" + index;
                int slot = layouts.slot(MenuScreen.MARKET, entryId);
                if (slot >= 0 && manager.integrations.extraButtons(player.getUniqueId())) {
                    set(menu, slot + ALL_ROW, button("menu-all", Material.GOLD_INGOT, 1,
                            Messages.text("menu.market.sell-all-button",
                                    "product", MatchManager.productName(product.value())), List.of()),
                            (p, c) -> sell(p, match, at, product, ClickType.RIGHT));
                }
                // Stack size shows the carried count, floored at 1 so a product the player lacks
                // still appears.
                var productIcon = Menu.button(icon(manager.integrations, product), Math.max(1, have),
                        Messages.text("menu.market.item",
                                "product", MatchManager.productName(product.value())), List.of(
                                trend(match, quote),
                                Messages.text("menu.arena.divider"),
                                Messages.text("menu.market.price", "price", quote.sellPrice().amount()),
                                Messages.text("menu.market.carried", "count", have),
                                Messages.text("menu.arena.divider"),
                                Messages.text("menu.market.sell-one"),
                                Messages.text("menu.market.sell-all")));
                // A product glows when the player carries some and its sell price is above its
                // base price.
                if (have > 0 && base > 0 && quote.sellPrice().amount() > base) Menu.glint(productIcon);
                place(menu, MenuScreen.MARKET, entryId, productIcon, (p, c) -> sell(p, match, at, product, c));
            }
            // The contracts entry appears only when the catalog's contract rules are not NONE.
            if (match.context.catalog().contracts() != ContractRules.NONE) {
                boolean hasReady = !MatchHud.readyContracts(match.context, id).isEmpty();
                int contractsSlot = layouts.slot(MenuScreen.MARKET, "contracts");
                // The lime pane goes to the slot left of the contracts entry, only when ready
                // contracts exist, no glyph GUI is used and the entry is not in the leftmost
                // column; a missing slot of -1 gives -1 % 9 = -1 and is skipped.
                if (hasReady && !manager.integrations.usesGlyphGui() && contractsSlot % 9 > 0) {
                    set(menu, contractsSlot - 1, Menu.pane(Material.LIME_STAINED_GLASS_PANE), null);
                }
                place(menu, MenuScreen.MARKET, "contracts", contractsEntryButton(match, id), (p, c) -> {
                    Effects.menuClick(p);
                    // Like the other navigation buttons, the contracts screen opens a tick later
                    // and only while a menu is still open.
                    manager.nextTick(() -> { if (Menu.isOpen(p)) openContracts(p, match); });
                });
            }
            applyArenaFrame(menu);
        }));
    }

    /**
     * Builds the contracts entry in one of three states: ready contracts listed and glowing,
     * active ones previewed, or an empty notice.
     */
    private ItemStack contractsEntryButton(ArenaMatch match, PlayerId id) {
        var personal = match.context.contracts().personalFor(id);
        var global = match.context.contracts().global();
        var ready = MatchHud.readyContracts(match.context, id);
        // Active count is the personal contracts plus one if a global contract exists.
        int activeCount = personal.size() + (global.isPresent() ? 1 : 0);
        List<Component> lore = new ArrayList<>();
        if (!ready.isEmpty()) {
            lore.add(Messages.text("menu.badge.ready"));
            lore.add(Messages.text("menu.arena.divider"));
            for (var c : ready) {
                lore.add(Messages.text("menu.contracts.preview-ready",
                        "amount", c.def().amount(),
                        "product", Messages.plainProduct(c.def().product().value()),
                        "reward", match.actions.contractReward(c).amount()));
            }
            lore.add(Messages.text("menu.arena.divider"));
            lore.add(Messages.text("menu.contracts.open-ready-hint"));
            // Stack size equals the number of ready contracts, so two ready deliveries show two
            // books.
            var item = button("menu-contracts", Material.WRITABLE_BOOK, ready.size(),
                    Messages.text("menu.contracts.open-ready", "count", ready.size()), lore);
            return Menu.glint(item);
        }
        if (activeCount > 0) {
            lore.add(Messages.text("menu.badge.available"));
            lore.add(Messages.text("menu.arena.divider"));
            global.ifPresent(g -> lore.add(Messages.text("menu.contracts.preview-global",
                    "amount", g.def().amount(),
                    "product", Messages.plainProduct(g.def().product().value()),
                    "reward", match.actions.contractReward(g).amount())));
            // Only the first two personal contracts are previewed, after the global one.
            for (int i = 0; i < Math.min(2, personal.size()); i++) {
                var c = personal.get(i);
                lore.add(Messages.text("menu.contracts.preview-personal",
                        "amount", c.def().amount(),
                        "product", Messages.plainProduct(c.def().product().value()),
                        "reward", match.actions.contractReward(c).amount()));
            }
            lore.add(Messages.text("menu.arena.divider"));
            lore.add(Messages.text("menu.contracts.open-info"));
            return button("menu-contracts", Material.WRITABLE_BOOK, activeCount,
                    Messages.text("menu.contracts.open-active", "count", activeCount), lore);
        }
        lore.add(Messages.text("menu.badge.empty"));
        lore.add(Messages.text("menu.arena.divider"));
        lore.add(Messages.text("menu.contracts.none"));
        return button("menu-contracts", Material.WRITABLE_BOOK, 1,
                Messages.text("menu.contracts.open"), lore);
    }

    /**
     * The trend compares the current sell price with the base price as a whole percentage.
     */
    private static Component trend(ArenaMatch match, PriceQuote quote) {
        long base = match.context.prices().basePrice(quote.product()).map(m -> m.amount()).orElse(0L);
        // Integer division truncates: base 10 with price 13 gives 30, price 7 gives -30 shown as
        // 30 with the down key, and base 3 with price 4 gives 33.
        long percent = base == 0 ? 0 : (quote.sellPrice().amount() - base) * 100 / base;
        String key = percent > 0 ? "menu.market.trend-up" : percent < 0 ? "menu.market.trend-down" : "menu.market.trend-flat";
        return Messages.text(key, "percent", Math.abs(percent));
    }

    private void sell(Player player, ArenaMatch match, Location at, ProductKey product, ClickType click) {
        if (!near(player, at)) return;
        PlayerId id = new PlayerId(player.getUniqueId());
        // The carried count is read at click time, so right-click sells whatever the player holds
        // now.
        int have = match.context.inventory().container(id, ContainerKind.CARRIED).count(product);
        int amount = click.isRightClick() ? have : 1;
        // Selling with nothing carried stops here with the none message, before any action call.
        if (have < 1) {
            Effects.error(player);
            player.sendActionBar(Messages.chat("menu.market.none"));
            return;
        }
        ActionResult<Transaction> sold = match.actions.sell(id, product, amount);
        feedback(player, sold, sold.isSuccess()
                        ? Messages.chat("menu.market.sold", "count", amount, "coins", sold.value().signedAmount())
                        : Component.empty(),
                Map.of(FailureReason.INSUFFICIENT_GOODS, "menu.market.not-enough"));
        if (sold.isSuccess()) {
            Effects.sell(player);
            Effects.sold(match.animations, at);
        }
        manager.refreshSidebar(match, player);
    }

    /**
     * Personal orders, ready ones first, and the shared global order. Each slot
     * shows progress (carried / required), the reward and the time left.
     */
    void openContracts(Player player, ArenaMatch match) {
        // Contracts are delivered at the market, so reach is measured from the market location.
        PlayerId id = new PlayerId(player.getUniqueId());
        Location at = layout(match).market();
        open(player, new Menu(player.getServer(), layouts.rows(MenuScreen.CONTRACTS),
                menuTitle(MenuScreen.CONTRACTS, layouts.rows(MenuScreen.CONTRACTS), "menu.contracts.title"), menu -> {
            // Back returns to the market screen.
            backButton(menu, MenuScreen.CONTRACTS, p -> openMarket(p, match));
            closeButton(menu, MenuScreen.CONTRACTS);
            var participant = match.context.participant(id);
            // The screen needs both a participant record, for its farm clock, and a feeder.
            if (participant.isEmpty() || match.context.production().feeder(id).isEmpty()) {
                applyArenaFrame(menu);
                return;
            }
            int completed = match.context.contracts().completedBy(id);
            place(menu, MenuScreen.CONTRACTS, "balance", info(player, match, List.of(
                    Messages.text("menu.contracts.completed", "count", completed))), null);
            GoodsContainer carried = match.context.inventory().container(id, ContainerKind.CARRIED);
            List<Contract> personal = new ArrayList<>(match.context.contracts().personalFor(id));
            // Arguments are swapped in Boolean.compare, so contracts the player can fill from the
            // backpack sort first; List.sort is stable, so order within each group is kept.
            personal.sort((a, b) -> Boolean.compare(
                    carried.count(b.def().product()) >= b.def().amount(),
                    carried.count(a.def().product()) >= a.def().amount()));
            int index = 0;
            for (var contract : personal) {
                // At most five personal contracts are shown, as personal-1 to personal-5.
                if (index >= 5) break;
                index++;
                contractButton(menu, "personal-" + index, match, at, id, contract,
                        contract.expiresAtMillis() - participant.get().farmClock().nowMillis());
            }
            // The divider pane between personal and global contracts is skipped under a glyph GUI.
            if (!manager.integrations.usesGlyphGui()) {
                place(menu, MenuScreen.CONTRACTS, "divider", Menu.pane(Material.LIGHT_BLUE_STAINED_GLASS_PANE), null);
            }
            match.context.contracts().global()
                    .ifPresent(c -> contractButton(menu, "global", match, at, id, c,
                            c.expiresAtMillis() - match.context.runningMillis()));
            // The none card appears only when there is neither a personal nor a global contract.
            if (personal.isEmpty() && match.context.contracts().global().isEmpty()) {
                place(menu, MenuScreen.CONTRACTS, "none", button("menu-contract", Material.PAPER,
                                1, Messages.text("menu.contracts.none"),
                                List.of(Messages.text("menu.badge.empty"))), null);
            }
            applyArenaFrame(menu);
        }));
    }

    /**
     * Builds one contract card; a click tries to deliver that contract by id.
     */
    private void contractButton(Menu menu, String entry, ArenaMatch match, Location at,
                                PlayerId id, Contract contract, long remainingMillis) {
        ProductKey product = contract.def().product();
        String name = MatchManager.productName(product.value());
        int carried = match.context.inventory().container(id, ContainerKind.CARRIED).count(product);
        int stored = match.context.inventory().container(id, ContainerKind.STORAGE).count(product);
        int needed = contract.def().amount();
        // Readiness counts only carried goods; stock in storage is mentioned as a hint but does
        // not make a contract ready.
        boolean ready = carried >= needed;
        List<Component> lore = new ArrayList<>();
        if (ready) {
            lore.add(Messages.text(contract.global() ? "menu.badge.global-ready" : "menu.badge.ready"));
        } else if (contract.global()) {
            lore.add(Messages.text("menu.badge.global"));
        } else {
            lore.add(Messages.text("menu.badge.in-progress"));
        }
        lore.add(Messages.text("menu.arena.divider"));
        lore.add(Messages.text("menu.contracts.reward",
                "reward", match.actions.contractReward(contract).amount()));
        lore.add(Messages.text("menu.contracts.time",
                "seconds", Math.max(0L, (remainingMillis + 999L) / 1000L)));
        lore.add(Messages.text("menu.contracts.carried", "count", carried, "amount", needed));
        lore.add(Messages.text("menu.arena.bar", "bar",
                Menu.progressBar(Math.min(carried, needed), needed),
                "current", Math.min(carried, needed), "max", needed));
        if (!ready && stored > 0) {
            lore.add(Messages.text("menu.contracts.in-storage", "stored", stored));
        }
        // Contracts for the egg_box product add a hint when the player owns no machines at all.
        if (!ready && "egg_box".equals(product.value())
                && match.context.production().machines(id).isEmpty()) {
            lore.add(Messages.text("menu.contracts.need-packer"));
        }
        lore.add(Messages.text("menu.arena.divider"));
        lore.add(ready ? Messages.text("menu.contracts.deliver-ready")
                : Messages.text("menu.contracts.deliver-missing",
                "missing", needed - carried, "product", name));
        var icon = button("menu-contract", contract.global() ? Material.FILLED_MAP : Material.PAPER,
                1, Messages.text(contract.global() ? "menu.contracts.global" : "menu.contracts.personal",
                        "amount", needed, "product", name), lore);
        if (ready) Menu.glint(icon);
        place(menu, MenuScreen.CONTRACTS, entry, icon, (p, c) -> deliver(p, match, at, contract.id()));
    }

    private void deliver(Player player, ArenaMatch match, Location at, ContractId contract) {
        if (!near(player, at)) return;
        // The contract id captured when the card was built is sent to the action, which decides
        // whether it can still be delivered.
        ActionResult<Transaction> delivered = match.actions.deliver(new PlayerId(player.getUniqueId()), contract);
        feedback(player, delivered, delivered.isSuccess()
                        ? Messages.chat("menu.contracts.delivered", "coins", delivered.value().signedAmount())
                        : Component.empty(),
                Map.of(FailureReason.INSUFFICIENT_GOODS, "menu.contracts.missing",
                        FailureReason.CONTRACT_ALREADY_CLAIMED, "menu.contracts.taken",
                        FailureReason.CONTRACT_EXPIRED, "menu.contracts.expired"));
        if (delivered.isSuccess()) {
            Effects.contractDelivered(player);
            // The celebration plays at the player's own location, not at the market.
            Effects.contractCelebration(match.animations, player.getLocation());
        }
        manager.refreshSidebar(match, player);
    }

    /** Places a back button that opens the target screen on the next tick if a menu is still open. */
    private void backButton(Menu menu, MenuScreen screen, java.util.function.Consumer<Player> target) {
        place(menu, screen, "back", button("menu-back", Material.ARROW, 1,
                        Messages.text("menu.back"), List.of(Messages.text("menu.back-hint"))),
                (p, c) -> {
                    Effects.menuClick(p);
                    manager.nextTick(() -> { if (Menu.isOpen(p)) target.accept(p); });
                });
    }

    private void closeButton(Menu menu, MenuScreen screen) {
        // The close icon comes from the integrations, falling back to a barrier.
        place(menu, screen, "close", Menu.button(manager.integrations.item("close-button", Material.BARRIER),
                1, Messages.text("menu.close"), List.of(Messages.text("menu.close-hint"))),
                (p, c) -> {
                    Effects.menuClick(p);
                    // Closing is requested through the manager rather than closing the inventory
                    // directly inside the click handler.
                    manager.closeMenuSoon(p);
                });
    }

    private int rows(Player player, MenuScreen screen) {
        // Adds one row to the layout's row count when extra buttons are enabled for this player.
        return layouts.rows(screen) + (manager.integrations.extraButtons(player.getUniqueId()) ? 1 : 0);
    }

    private void place(Menu menu, MenuScreen screen, String id, ItemStack icon, Menu.Action action) {
        // Buttons the layout does not place are dropped without error, so a layout may omit any
        // button id.
        int slot = layouts.slot(screen, id);
        if (slot >= 0) set(menu, slot, layouts.decorate(screen, id, icon), action);
    }

    private static void set(Menu menu, int slot, ItemStack icon, Menu.Action action) {
        // Slots outside the inventory are ignored; this guards the fixed offset of the take-all
        // buttons and the pane left of the contracts entry.
        if (slot < 0 || slot >= menu.getInventory().getSize()) return;
        menu.set(slot, icon, action);
    }

    private static void open(Player player, Menu menu) {
        // Opening replaces whatever inventory view the player had open.
        player.openInventory(menu.getInventory());
    }

    private static FarmLayout layout(ArenaMatch match) {
        // A fresh layout is built on each call from the arena and the catalog's maximum pen slots.
        return new FarmLayout(match.arena, match.context.catalog().maxPenSlots());
    }

    private static boolean near(Player player, Location at) {
        // The world is compared first because Bukkit's distanceSquared rejects locations in
        // different worlds; 36 squared blocks means a reach of 6 blocks.
        if (!player.getWorld().equals(at.getWorld())
                || player.getLocation().distanceSquared(at) > STATION_REACH_SQUARED) {
            Effects.error(player);
            player.sendActionBar(Messages.chat("farm.too-far"));
            return false;
        }
        return true;
    }

    private Component menuTitle(MenuScreen screen, int rows, String messageKey) {
        // The integrations build the title from the screen id, row count and message text; the
        // layout store then has the final say.
        return layouts.title(screen, manager.integrations.menuTitle(screen.id(), rows, Messages.text(messageKey)));
    }

    private void placeDivider(Menu menu, MenuScreen screen) {
        // Dividers are placed only in the plain chest GUI.
        if (!manager.integrations.usesGlyphGui()) place(menu, screen, "divider", dividerPane(), null);
    }

    private void applyArenaFrame(Menu menu) {
        // Under a glyph GUI no frame panes are placed.
        if (manager.integrations.usesGlyphGui()) return;
        var dark = Menu.pane(manager.integrations.item("menu-frame-dark", Material.BROWN_STAINED_GLASS_PANE));
        var rail = Menu.pane(manager.integrations.item("menu-frame-panel", Material.ORANGE_STAINED_GLASS_PANE));
        // The dark and panel panes come from the integrations, falling back to brown and orange
        // glass.
        menu.frameArena(dark, rail);
    }

    /** Coloured divider pane between menu sections. */
    private ItemStack dividerPane() {
        // Uses the same panel item as the frame rail, so dividers match the frame.
        return Menu.pane(manager.integrations.item("menu-frame-panel", Material.ORANGE_STAINED_GLASS_PANE));
    }
    /** Balance readout plus any active timeline event and free-form detail lines. */
    private ItemStack info(Player player, ArenaMatch match, List<Component> extra) {
        PlayerId id = new PlayerId(player.getUniqueId());
        List<Component> lore = new ArrayList<>();
        lore.add(Messages.text("menu.arena.divider"));
        lore.addAll(extra);
        // Only the event active at the current running time is shown.
        var event = match.context.timeline().eventAt(match.context.runningMillis());
        event.ifPresent(active -> lore.add(Messages.text("menu.active-event",
                "name", Messages.event(active.def().key()),
                "seconds", Math.max(0L, (active.endsAtMillis() - match.context.runningMillis() + 999) / 1000L))));
        return button("menu-balance", Material.GOLD_NUGGET, 1, Messages.text("menu.balance",
                "coins", match.context.economy().balanceOf(id).amount()), lore);
    }

    private ItemStack button(String key, Material fallback, int amount,
                                                  Component name, List<Component> lore) {
        // Every icon comes from the integrations by key, with the material as fallback.
        return Menu.button(manager.integrations.item(key, fallback), amount, name, lore);
    }

    static ItemStack icon(Integrations integrations, ProductKey product) {
        // Only egg and egg_box have specific fallback materials; every other product falls back to
        // paper.
        Material fallback = switch (product.value()) {
            case "egg" -> Material.EGG;
            case "egg_box" -> Material.CHEST;
            default -> Material.PAPER;
        };
        return integrations.item(product.value(), fallback);
    }

    /**
     * Shows the success component on success; otherwise plays the error effect and shows the
     * mapped message, or the generic cannot message with the raw reason when the reason is not in
     * the map.
     */
    private static <T> void feedback(Player player, ActionResult<T> result,
                                     Component success, Map<FailureReason, String> failures) {
        if (result.isSuccess()) {
            player.sendActionBar(success);
            return;
        }
        Effects.error(player);
        String key = failures.get(result.failureReason());
        player.sendActionBar(key != null ? Messages.chat(key)
                : Messages.chat("farm.cannot", "reason", result.failureReason()));
    }
}
