/*
 * Shared by the core tests: one valid set of the eight game files (the catalog suggested in
 * resources.md §5 and §13, with the farm1 arena), parsed from YAML text into ConfigNodes as
 * YamlConfigLoader does, and a match assembled and driven as ArenaMatch and MatchManager do.
 */
package studio.welmeren.farmrush.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import studio.welmeren.farmrush.core.application.FarmActions;
import studio.welmeren.farmrush.core.bot.BotDifficulty;
import studio.welmeren.farmrush.core.bot.FarmBot;
import studio.welmeren.farmrush.core.common.GameLogger;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.config.ConfigNode;
import studio.welmeren.farmrush.core.config.ConfigValidationException;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.match.MatchRules;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.settings.ArenaSettings;
import studio.welmeren.farmrush.core.settings.GameSettings;
import studio.welmeren.farmrush.core.settings.GameSettingsParser;
import studio.welmeren.farmrush.core.system.FarmSystem;
import studio.welmeren.farmrush.core.system.MatchSystem;

/**
 * Holds only static fixtures and the nested Match, and the private constructor keeps it from being
 * instantiated, so tests reach everything through FILES, parse, settings and Match.
 */
public final class TestGame {

    /** File name to YAML text, in the order YamlConfigLoader.loadGame hands them to the parser. */
    public static final Map<String, String> FILES = new LinkedHashMap<>();

    static {
        // The guard list names both farm and farmrush, so either root passes MatchGuard when this
        // config is loaded.
        FILES.put("config.yml", """
                language: en
                debug: false
                tick: {budget-warning-ms: 5}
                match: {min-players: 2, max-players: 8, starting-balance: 100, countdown-seconds: 15,
                        duration-seconds: 720, results-seconds: 10, reconnect-window-seconds: 60,
                        backpack-capacity: 10, storage-capacity: 20}
                farm: {starter-animal: chicken, initial-animals: 3, initial-feed: 6, pen-slots: 6,
                       max-ground-products: 12, machine-slots: 2}
                guard: {allowed-commands: [farm, farmrush]}
                """);
        // Both keys fit the ProductKey pattern (lower-case start, then letters, digits or
        // underscore), and the other files refer to products only by these two keys.
        FILES.put("products.yml", """
                products:
                  egg:     {sell-price: 3,  processed: false, ground-lifetime-seconds: 120}
                  egg_box: {sell-price: 24, processed: true,  ground-lifetime-seconds: 120}
                """);
        FILES.put("animals.yml", """
                animals:
                  chicken: {price: 50, product: egg, produce-interval-seconds: 30, feed: {units-per-cycle: 1, interval-seconds: 60}}
                feeding: {unit-price: 3, feeder-capacity: 20, emergency-ration: {enabled: true, interval-seconds: 90}}
                """);
        // The recipe reads egg and writes egg_box, so both ends must exist in products.yml.
        FILES.put("machines.yml", """
                machines:
                  packer: {price: 150, recipe: {input: egg, input-amount: 6, output: egg_box, seconds: 20}, capacity: {input: 12, output: 4}}
                """);
        FILES.put("upgrades.yml", """
                upgrades:
                  pen: {price: 100, extra: 2}
                  backpack: {price: 80, extra: 5}
                  storage: {price: 80, extra: 10}
                  feeder: {price: 60, extra: 10}
                  proximity: {price: 120, radius: 2.5}
                  collector: {price: 200, interval-seconds: 2, requires: proximity}
                """);
        // Personal and global templates each point at a product key from products.yml.
        FILES.put("contracts.yml", """
                personal: {slots: 2, refresh-seconds: 20, templates: {eggs: {product: egg, amount: 6, reward: 60, seconds: 150}}}
                global: {first-seconds: 120, interval-seconds: 150, templates: {boxes: {product: egg_box, amount: 2, reward: 120, seconds: 150}}}
                """);
        // The packer stage unlocks "machine:packer", which names the packer entry of machines.yml.
        FILES.put("market.yml", """
                prices: {cycle-seconds: 60, min-percent: 80, max-percent: 125}
                events:
                  first-seconds: 180
                  interval-seconds: 150
                  list:
                    egg_rush: {target: sell_price, key: egg, percent: 150, seconds: 60}
                    cheap_feed: {target: feed_price, percent: 50, seconds: 60}
                stages:
                  packer: {at-seconds: 120, unlocks: ["machine:packer"]}
                """);
        // Bounds are inclusive block corners, so farm1 spans 100 blocks in x (-50 to 49) and 50 in
        // z (-25 to 24); each plot's pen box lies inside them.
        FILES.put("arenas.yml", """
                arenas:
                  farm1:
                    enabled: true
                    mode: 1v1
                    world: world
                    bounds: {min: {x: -50, y: 50, z: -25}, max: {x: 49, y: 120, z: 24}}
                    market: {x: 0.5, y: 65.0, z: 0.5}
                    plots:
                      - spawn: {x: -40.5, y: 65.0, z: 0.5, yaw: -90, pitch: 0}
                        pen: {min: {x: -38, y: 65, z: -3}, max: {x: -34, y: 66, z: 3}}
                        feeder: {x: -38.5, y: 65.0, z: 5.5}
                        storage: {x: -38.5, y: 65.0, z: -5.5}
                        machines: [{x: -38.5, y: 65.0, z: 8.5}, {x: -38.5, y: 65.0, z: -8.5}]
                      - spawn: {x: 40.5, y: 65.0, z: 0.5, yaw: 90, pitch: 0}
                        pen: {min: {x: 34, y: 65, z: -3}, max: {x: 38, y: 66, z: 3}}
                        feeder: {x: 38.5, y: 65.0, z: -5.5}
                        storage: {x: 38.5, y: 65.0, z: 5.5}
                        machines: [{x: 38.5, y: 65.0, z: -8.5}, {x: 38.5, y: 65.0, z: 8.5}]
                """);
    }

    private TestGame() {}

    /** Parses the files, each {@code file, yaml} pair given replacing that file's text. */
    public static GameSettingsParser.Parsed parse(String... replacements) throws ConfigValidationException {
        // A copy keeps FILES unchanged between tests, and a LinkedHashMap copy keeps the insertion
        // order that decides which node lands in which parser argument.
        Map<String, String> files = new LinkedHashMap<>(FILES);
        for (int i = 0; i < replacements.length; i += 2) {
            // Map.replace only touches existing keys, so a misspelt file name is skipped without
            // error; an odd number of arguments fails on replacements[i + 1].
            files.replace(replacements[i], replacements[i + 1]);
        }
        ConfigNode[] nodes = files.entrySet().stream().map(e -> node(e.getKey(), e.getValue())).toArray(ConfigNode[]::new);
        // Arguments are positional, so FILES must be filled in the same order as the parser's
        // parameters.
        return new GameSettingsParser().parse(nodes[0], nodes[1], nodes[2], nodes[3], nodes[4], nodes[5], nodes[6], nodes[7]);
    }

    /**
     * Wraps parse for tests that expect valid input, turning a validation failure into an
     * AssertionError so the caller needs no checked exception.
     */
    public static GameSettings settings(String... replacements) {
        try {
            return parse(replacements).settings();
        } catch (ConfigValidationException e) {
            throw new AssertionError(e.getMessage(), e);
        }
    }

    private static ConfigNode node(String file, String yaml) {
        // SnakeYAML returns null for empty text, which becomes an empty node instead of a
        // NullPointerException in ConfigNode.of.
        Map<String, Object> map = new Yaml().load(yaml);
        return map == null ? ConfigNode.empty(file) : ConfigNode.of(file, map);
    }

    /** One live match on the first arena, built like ArenaMatch and ticked like MatchManager. */
    public static final class Match {
        /** The TimeSource the match reads; only run moves it. */
        public long now;
        /**
         * Always the first arena in the parsed settings; run reads plot 0 of it for machine room.
         */
        public final ArenaSettings arena;
        public final MatchContext context;
        public final MatchSystem system;
        public final FarmSystem farms;
        public final FarmActions actions;
        /**
         * Insertion order makes bots step in the order they were added.
         */
        public final Map<PlayerId, FarmBot> bots = new LinkedHashMap<>();

        public Match(GameSettings settings) {
            arena = settings.arenas().get(0);
            MatchMode mode = arena.mode();
            // With a mode, its target player count is passed to withPlayers as both arguments;
            // without one, max players is capped by plot count, so the config's 8 with two plots
            // gives 2.
            MatchRules rules = mode != null
                    ? settings.rules().withPlayers(mode.targetPlayers(), mode.targetPlayers())
                    : settings.rules().withMaxPlayers(Math.min(settings.rules().maxPlayers(), arena.plots()));
            // The time source is a lambda over the field now, so every advance made by run is seen
            // on the next read.
            context = new MatchContext(MatchId.random(), rules, settings.catalog(), () -> now, GameLogger.NO_OP);
            if (mode != null) {
                // setMode is called only when the arena names a mode, matching the rules branch
                // above.
                context.setMode(mode);
            }
            system = new MatchSystem(context);
            farms = new FarmSystem(context);
            actions = new FarmActions(context);
        }

        /**
         * Each call makes a fresh random id and joins it, calling value() on the join result.
         */
        public PlayerId join() {
            PlayerId player = PlayerId.random();
            context.join(player).value();
            return player;
        }

        public PlayerId addBot(BotDifficulty difficulty) {
            PlayerId id = PlayerId.random();
            // The seed comes from the id's low 64 bits, so every bot gets its own seed without a
            // shared random source.
            bots.put(id, new FarmBot(context, actions, id, difficulty, id.value().getLeastSignificantBits()));
            context.join(id).value();
            return id;
        }

        /** Runs the server for {@code millis}: bots step every 4 ticks, match and farms every 20. */
        public void run(long millis) {
            // Time moves in 200 ms steps until it reaches or passes end, so run(300) from 0 stops
            // at 400, not 300.
            for (long end = now + millis; now < end; ) {
                now += 200;
                if (context.state() == MatchState.RUNNING) {
                    // Room is the smaller of the catalog's machine slots and plot 0's machine
                    // positions; with this data min(2, 2) gives 2.
                    int room = Math.min(context.catalog().farm().machineSlots(), arena.plot(0).machines().size());
                    bots.values().forEach(bot -> bot.step(room));
                }
                // Starting from 0 and moving by 200, now hits a whole second every fifth step; the
                // match system ticks before the farms each time.
                if (now % 1000 == 0) {
                    system.tick();
                    farms.tick();
                }
            }
        }

        public void runUntil(MatchState state) {
            // Each loop simulates one second; after 7,201 seconds without reaching the state the
            // test fails with the state it was stuck in.
            for (int seconds = 0; context.state() != state; seconds++) {
                if (seconds > 7_200) {
                    throw new AssertionError("never reached " + state + ", still " + context.state());
                }
                run(1000);
            }
        }
    }
}
