/*
 * Turns the config, products, animals, machines, upgrades, contracts, market and arenas trees into
 * one GameSettings object, or throws with every problem found. All readers write into one shared
 * problems list, so a bad value is recorded and replaced by a fallback and parsing goes on,
 * instead of stopping at the first fault. Config comes first because its match rules and farm
 * definition feed the catalog and the arena checks. Machines, upgrades and contracts are built
 * before the catalog that bundles them, and market dynamics are applied only to a catalog that was
 * built. Only when nothing in the list is an error does the caller get the settings, along with
 * the remaining warnings.
 */
package studio.welmeren.farmrush.core.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import studio.welmeren.farmrush.core.catalog.AnimalDef;
import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.ContractDef;
import studio.welmeren.farmrush.core.catalog.ContractRules;
import studio.welmeren.farmrush.core.catalog.Dynamics;
import studio.welmeren.farmrush.core.catalog.EventDef;
import studio.welmeren.farmrush.core.catalog.FarmDef;
import studio.welmeren.farmrush.core.catalog.FeederDef;
import studio.welmeren.farmrush.core.catalog.MachineDef;
import studio.welmeren.farmrush.core.catalog.ProductDef;
import studio.welmeren.farmrush.core.catalog.StageDef;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.config.ConfigError;
import studio.welmeren.farmrush.core.config.ConfigNode;
import studio.welmeren.farmrush.core.config.ConfigReader;
import studio.welmeren.farmrush.core.config.ConfigValidationException;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.match.MatchRules;

/**
 * Parses the raw config trees into a validated {@link GameSettings}, collecting
 * every problem before failing.
 */
public final class GameSettingsParser {

    /** Every top-level config.yml section understood. */
    public static final List<String> CONFIG_SECTIONS = List.of("match", "farm", "guard");

    /**
     * Arena ids are 1 to 32 characters of lowercase letters, digits, '_' or '-', and the whole id
     * must match.
     */
    private static final Pattern ARENA_ID = Pattern.compile("[a-z0-9_-]{1,32}");
    /**
     * World names may also use uppercase letters and '/', up to 64 characters.
     */
    private static final Pattern WORLD_NAME = Pattern.compile("[A-Za-z0-9_\\-/]{1,64}");

    /**
     * Coordinate limit for the double-valued readers, the same ±30 000 000 used as the integer x
     * and z limits in box.
     */
    private static final double COORD = 30_000_000d;

    /** The settings plus any non-fatal warnings (severity WARNING). */
    public record Parsed(GameSettings settings, List<ConfigError> warnings) {
        public Parsed {
            // List.copyOf keeps an unmodifiable snapshot, so adding to the caller's problems list
            // later cannot change a returned Parsed. In parse this list never holds errors,
            // because any error throws first.
            warnings = List.copyOf(warnings);
        }
    }

    /** Parses with empty machines and upgrades files. */
    public Parsed parse(ConfigNode config, ConfigNode products, ConfigNode animals, ConfigNode arenas)
            throws ConfigValidationException {
        // Delegates with machines.yml and upgrades.yml as empty nodes, so the parse yields no
        // machine or upgrade definitions.
        return parse(config, products, animals, ConfigNode.empty("machines.yml"),
                ConfigNode.empty("upgrades.yml"), arenas);
    }

    /** Parses with empty contracts and market files. */
    public Parsed parse(
            ConfigNode config, ConfigNode products, ConfigNode animals,
            ConfigNode machines, ConfigNode upgrades, ConfigNode arenas
    ) throws ConfigValidationException {
        // Each overload adds one more empty file and delegates, ending at the eight-node form.
        return parse(config, products, animals, machines, upgrades,
                ConfigNode.empty("contracts.yml"), arenas);
    }

    /** Parses with an empty market file. */
    public Parsed parse(
            ConfigNode config, ConfigNode products, ConfigNode animals,
            ConfigNode machines, ConfigNode upgrades, ConfigNode contracts, ConfigNode arenas
    ) throws ConfigValidationException {
        // With an empty market node, readDynamics returns Dynamics.NONE and the catalog gets no
        // price or event dynamics.
        return parse(config, products, animals, machines, upgrades, contracts,
                ConfigNode.empty("market.yml"), arenas);
    }

    /**
     * Full parse. Every reader shares the problems list, and nothing throws before the final
     * check, so one run reports faults from all files together.
     */
    public Parsed parse(
            ConfigNode config, ConfigNode products, ConfigNode animals,
            ConfigNode machines, ConfigNode upgrades, ConfigNode contracts,
            ConfigNode market, ConfigNode arenas
    ) throws ConfigValidationException {
        // The single collector for errors and warnings. Its order follows the read order below.
        List<ConfigError> problems = new ArrayList<>();
        ConfigReader general = new ConfigReader(config, problems);

        // Rules are read before the arenas, which fall back to rules.minPlayers when an arena
        // declares no mode.
        MatchRules rules = readRules(general);
        FarmDef farm = readFarm(general);
        // When no allowed-commands list is given, only "farm" is allowed.
        List<String> allowed = general.stringList("guard.allowed-commands", List.of("farm"));
        // Called after every config.yml read above, and limited to the match, farm and guard
        // sections.
        general.reportUnknownKeysUnder(CONFIG_SECTIONS);

        // These three are read even when config.yml already had errors, so their problems are
        // reported in the same run.
        List<MachineDef> machineDefs = readMachines(machines, problems);
        List<UpgradeDef> upgradeDefs = readUpgrades(upgrades, problems);
        ContractRules contractRules = readContracts(contracts, problems);

        // Returns null when any error has been recorded so far, in any file, or when the catalog
        // itself is rejected.
        Catalog catalog = readCatalog(
                products, animals, machineDefs, upgradeDefs, contractRules, farm, rules, problems);
        // Market dynamics apply only to a catalog that was built. A null catalog skips market.yml,
        // so its faults surface only once the earlier ones are gone.
        if (catalog != null) {
            Dynamics dynamics = readDynamics(market, problems);
            if (dynamics != null) {
                try {
                    // The catalog may reject the dynamics. That rejection is reported against
                    // market.yml at its root path, and the catalog without dynamics is kept only
                    // long enough to reach the final check.
                    catalog = catalog.with(dynamics);
                } catch (IllegalArgumentException e) {
                    problems.add(ConfigError.error(market.file(), "", e.getMessage()));
                }
            }
        }

        // Arenas are parsed even when the catalog failed, so arena faults are listed alongside
        // catalog faults.
        List<ArenaSettings> arenaList = readArenas(arenas, rules, problems);

        // The plot machine-room warning only makes sense when machines can be bought at all.
        if (!machineDefs.isEmpty()) {
            warnPlotsWithoutMachineRoom(arenas.file(), arenaList, farm, problems);
        }

        // The catalog == null test also covers a null catalog whose cause was already recorded as
        // an error.
        if (problems.stream().anyMatch(ConfigError::isError) || catalog == null) {
            throw new ConfigValidationException(problems);
        }
        // The problems list here holds only warnings, which Parsed passes on to the caller.
        return new Parsed(new GameSettings(catalog, rules, arenaList, allowed), problems);
    }

    private static MatchRules readRules(ConfigReader r) {
        MatchRules d = MatchRules.DEFAULTS;
        // Each value is read with the bounds and the fallback shown. The fallback comes from
        // MatchRules.DEFAULTS, with millisecond defaults turned into seconds.
        int min = r.intInRange("match.min-players", 1, 64, d.minPlayers());
        int max = r.intInRange("match.max-players", 1, 64, d.maxPlayers());
        long balance = r.longInRange("match.starting-balance",
                0, 1_000_000_000L, d.startingBalance().amount());
        // The default is cut to whole seconds by integer division. A 1 500 ms default becomes 1
        // and later 1 000 ms.
        long countdown = r.longInRange("match.countdown-seconds", 0, 300, d.countdownMillis() / 1000);
        long duration = r.longInRange("match.duration-seconds", 30, 7_200, d.durationMillis() / 1000);
        long results = r.longInRange("match.results-seconds", 0, 120, d.resultsMillis() / 1000);
        long reconnect = r.longInRange("match.reconnect-window-seconds",
                0, 600, d.reconnectWindowMillis() / 1000);
        int backpack = r.intInRange("match.backpack-capacity", 1, 1_000, d.carriedCapacity());
        int storage = r.intInRange("match.storage-capacity", 1, 10_000, d.storageCapacity());

        // The error is recorded, then max is raised to min so MatchRules can still be built and
        // arena parsing can go on. For example, min 4 and max 2 gives an error, and max becomes 4.
        if (max < min) {
            r.problems().add(ConfigError.error("config.yml", "match.max-players",
                    "debe ser mayor o igual que match.min-players (" + min + ")"));
            max = min;
        }
        // All durations are read in seconds and stored in milliseconds. countdown 10 becomes 10
        // 000.
        return new MatchRules(min, max, Coins.of(balance), backpack, storage,
                reconnect * 1000L, countdown * 1000L, duration * 1000L, results * 1000L);
    }

    private static FarmDef readFarm(ConfigReader r) {
        // The starter animal is only read here, as a string of up to 32 characters with "chicken"
        // as the fallback. Nothing in this method checks it against the animals file.
        String starter = r.string("farm.starter-animal", "chicken", 32);
        int animals = r.intInRange("farm.initial-animals", 0, 64, 3);
        int feed = r.intInRange("farm.initial-feed", 0, 10_000, 6);
        int pen = r.intInRange("farm.pen-slots", 1, 64, 6);
        int ground = r.intInRange("farm.max-ground-products", 1, 256, 12);
        int machines = r.intInRange("farm.machine-slots", 0, 16, FarmDef.DEFAULT_MACHINE_SLOTS);
        // Same pattern as max-players: the error is recorded, then initial-animals is clamped to
        // the pen size. With 8 animals and 6 pen slots, FarmDef gets 6.
        if (animals > pen) {
            r.problems().add(ConfigError.error("config.yml", "farm.initial-animals",
                    "no puede superar farm.pen-slots (" + pen + ")"));
            animals = pen;
        }
        return new FarmDef(starter, animals, feed, pen, ground, machines);
    }

    private static List<MachineDef> readMachines(ConfigNode node, List<ConfigError> problems) {
        // Each file gets its own reader over the shared problems list, so unknown-key reports name
        // the right file.
        ConfigReader r = new ConfigReader(node, problems);
        List<MachineDef> machines = new ArrayList<>();
        // Each key under machines is one machine id and also becomes the MachineDef id.
        for (String key : r.keys("machines", false)) {
            String base = "machines." + key;
            // Every field is read before the product keys are checked, so a skipped machine still
            // has all its paths read.
            long price = r.longInRange(base + ".price", 0, 1_000_000, 150);
            String input = r.string(base + ".recipe.input", "egg", 32);
            int amount = r.intInRange(base + ".recipe.input-amount", 1, 1_000, 6);
            String output = r.string(base + ".recipe.output", "egg_box", 32);
            long seconds = r.longInRange(base + ".recipe.seconds", 1, 3_600, 20);
            int inputCapacity = r.intInRange(base + ".capacity.input", 1, 10_000, 12);
            int outputCapacity = r.intInRange(base + ".capacity.output", 1, 10_000, 4);

            // Both keys are checked before skipping, so a machine with two bad keys reports both.
            Optional<ProductKey> in = productKey(node.file(), base + ".recipe.input", input, problems);
            Optional<ProductKey> out = productKey(node.file(), base + ".recipe.output", output, problems);
            // productKey has already recorded the error, so the machine is simply left out.
            if (in.isEmpty() || out.isEmpty()) {
                continue;
            }
            // A rejection by the MachineDef constructor becomes an error on the machine's base
            // path, and the loop goes on.
            try {
                machines.add(new MachineDef(key, Coins.of(price), in.get(), amount,
                        out.get(), seconds * 1000L, inputCapacity, outputCapacity));
            } catch (IllegalArgumentException e) {
                problems.add(ConfigError.error(node.file(), base, e.getMessage()));
            }
        }
        // Comes after every read in this method, covering the whole machines file.
        r.reportUnknownKeys();
        return machines;
    }

    private static List<UpgradeDef> readUpgrades(ConfigNode node, List<ConfigError> problems) {
        ConfigReader r = new ConfigReader(node, problems);
        List<UpgradeDef> upgrades = new ArrayList<>();
        // The map key is itself the upgrade type, such as "collector". Matching is exact against
        // the lowercase enum name, so "Collector" is rejected.
        for (String key : r.keys("upgrades", false)) {
            String base = "upgrades." + key;
            Optional<UpgradeType> type = upgradeType(key);
            if (type.isEmpty()) {
                problems.add(ConfigError.error(node.file(), base,
                        "mejora desconocida: pen, backpack, storage, feeder, proximity o collector"));
                continue;
            }
            long price = r.longInRange(base + ".price", 0, 1_000_000, 100);
            // Only capacity-expanding types read an extra amount. Other types pass 0 and their
            // extra path is never read.
            int extra = type.get().expandsCapacity() ? r.intInRange(base + ".extra", 1, 1_000, 5) : 0;
            // Collector interval is read in seconds and stored in ms: the fallback 2 becomes 2
            // 000. Other types use 0.
            long interval = type.get() == UpgradeType.COLLECTOR
                    ? r.longInRange(base + ".interval-seconds", 1, 600, 2) * 1000L : 0;
            // Only proximity upgrades read a radius, between 0.5 and 8.0 with fallback 2.5. Other
            // types use 0.
            double radius = type.get() == UpgradeType.PROXIMITY
                    ? r.doubleInRange(base + ".radius", 0.5, 8.0, 2.5) : 0;
            // The presence check means a missing requires gives an empty string and no
            // prerequisite, rather than a string read with its fallback.
            String required = node.get(base + ".requires").isPresent()
                    ? r.string(base + ".requires", "", 32) : "";
            Optional<UpgradeType> requires = Optional.empty();
            if (!required.isEmpty()) {
                requires = upgradeType(required);
                // An unknown prerequisite is recorded, but the upgrade is still built with no
                // prerequisite. The recorded error makes the whole parse throw anyway.
                if (requires.isEmpty()) {
                    problems.add(ConfigError.error(node.file(), base + ".requires",
                            "mejora desconocida: " + required));
                }
            }
            try {
                // A rejection by UpgradeDef becomes an error on the upgrade's base path.
                upgrades.add(new UpgradeDef(type.get(), Coins.of(price), extra, interval, radius, requires));
            } catch (IllegalArgumentException e) {
                problems.add(ConfigError.error(node.file(), base, e.getMessage()));
            }
        }
        r.reportUnknownKeys();
        return upgrades;
    }

    /** An empty market file loads as {@link Dynamics#NONE}. */
    private static Dynamics readDynamics(ConfigNode node, List<ConfigError> problems) {
        // When there are no leaf paths the file counts as absent, and no reader is created.
        if (node.leafPaths().isEmpty()) {
            return Dynamics.NONE;
        }
        ConfigReader r = new ConfigReader(node, problems);
        long cycle = r.longInRange("prices.cycle-seconds", 5, 3_600, 60);
        int min = r.intInRange("prices.min-percent", 10, 100, 80);
        // The minimum percent can only go up to 100 and the maximum can only start at 100, so with
        // values in range the min never exceeds the max.
        int max = r.intInRange("prices.max-percent", 100, 1_000, 125);
        long first = r.longInRange("events.first-seconds", 0, 7_200, 180);
        long interval = r.longInRange("events.interval-seconds", 10, 7_200, 150);

        List<EventDef> events = new ArrayList<>();
        // Each event's key becomes the EventDef id.
        for (String key : r.keys("events.list", false)) {
            String base = "events.list." + key;
            String target = r.string(base + ".target", "sell_price", 32);
            // The key is read only when present, otherwise it is empty, the same pattern used for
            // upgrade requires.
            String targetKey = node.get(base + ".key").isPresent()
                    ? r.string(base + ".key", "", 32) : "";
            int percent = r.intInRange(base + ".percent", 10, 1_000, 150);
            long seconds = r.longInRange(base + ".seconds", 5, 3_600, 60);
            try {
                // valueOf upper-cases the target, so "sell_price" maps to SELL_PRICE. An unknown
                // target throws IllegalArgumentException.
                events.add(new EventDef(key,
                        ModifierTarget.valueOf(target.toUpperCase(Locale.ROOT)),
                        targetKey, percent, seconds * 1000L));
            } catch (IllegalArgumentException e) {
                // Any IllegalArgumentException here, from valueOf or from the EventDef
                // constructor, gets this one fixed message, and the event is dropped.
                problems.add(ConfigError.error(node.file(), base,
                        "evento no válido; target: sell_price, feed_price, animal_speed o contract_reward"));
            }
        }

        List<StageDef> stages = new ArrayList<>();
        for (String key : r.keys("stages", false)) {
            String base = "stages." + key;
            long at = r.longInRange(base + ".at-seconds", 0, 7_200, 0);
            // Unlocks go into a HashSet, so repeated names collapse and their order is lost.
            stages.add(new StageDef(key, at * 1000L,
                    new HashSet<>(r.stringList(base + ".unlocks", List.of()))));
        }
        // List.sort is stable, so stages with equal at-seconds keep the order that keys returned.
        stages.sort(Comparator.comparingLong(StageDef::atMillis));

        // Comes after all event and stage reads, covering the whole market file.
        r.reportUnknownKeys();
        try {
            // A rejected Dynamics is reported on the "events" path and returns null, which parse
            // treats as "apply no dynamics".
            return new Dynamics(cycle * 1000L, min, max, first * 1000L, interval * 1000L, events, stages);
        } catch (IllegalArgumentException e) {
            problems.add(ConfigError.error(node.file(), "events", e.getMessage()));
            return null;
        }
    }

    /** An empty contracts file loads as {@link ContractRules#NONE}. */
    private static ContractRules readContracts(ConfigNode node, List<ConfigError> problems) {
        // As with the market file, no leaf paths means no contracts.
        if (node.leafPaths().isEmpty()) {
            return ContractRules.NONE;
        }
        ConfigReader r = new ConfigReader(node, problems);
        // Zero slots is allowed here, while the refresh interval must be at least one second.
        int slots = r.intInRange("personal.slots", 0, 5, 2);
        long refresh = r.longInRange("personal.refresh-seconds", 1, 3_600, 20);
        // readTemplates uses the same reader, so its template paths are read before
        // reportUnknownKeys below.
        List<ContractDef> personal = readTemplates(r, node.file(), "personal.templates", problems);

        long first = r.longInRange("global.first-seconds", 0, 7_200, 120);
        long interval = r.longInRange("global.interval-seconds", 1, 7_200, 150);
        List<ContractDef> global = readTemplates(r, node.file(), "global.templates", problems);

        r.reportUnknownKeys();
        // Refresh, first and interval are turned from seconds to milliseconds, for example 150 to
        // 150 000.
        return new ContractRules(slots, refresh * 1000L, personal,
                first * 1000L, interval * 1000L, global);
    }

    /**
     * Reads every template under path. Only those whose product key is valid are kept, and bad
     * ones are recorded by productKey.
     */
    private static List<ContractDef> readTemplates(
            ConfigReader r, String file, String path, List<ConfigError> problems
    ) {
        List<ContractDef> templates = new ArrayList<>();
        for (String key : r.keys(path, false)) {
            String base = path + "." + key;
            String product = r.string(base + ".product", "egg", 32);
            int amount = r.intInRange(base + ".amount", 1, 1_000, 6);
            long reward = r.longInRange(base + ".reward", 1, 1_000_000, 60);
            long seconds = r.longInRange(base + ".seconds", 10, 7_200, 150);
            // Amount, reward and duration are always read, even when the product key is later
            // rejected.
            productKey(file, base + ".product", product, problems)
                    .ifPresent(p -> templates.add(new ContractDef(
                            key, p, amount, Coins.of(reward), seconds * 1000L)));
        }
        return templates;
    }

    /**
     * Linear scan over the enum constants. It returns empty for any string that is not exactly a
     * lowercase constant name, including an empty one.
     */
    private static Optional<UpgradeType> upgradeType(String key) {
        for (UpgradeType type : UpgradeType.values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(key)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /** A warning, never an error: a plot without room for machines is a playable
     *  plot that simply cannot be fully furnished. */
    private static void warnPlotsWithoutMachineRoom(
            String file, List<ArenaSettings> arenas, FarmDef farm, List<ConfigError> problems
    ) {
        // Only the plots that readArenas kept are checked, which means plots with a valid pen.
        for (ArenaSettings arena : arenas) {
            // For example, with machine-slots 2, any plot listing a single machine position makes
            // the arena cramped.
            boolean cramped = arena.plotList().stream()
                    .anyMatch(p -> p.machines().size() < farm.machineSlots());
            // Disabled arenas never produce this warning.
            if (arena.enabled() && cramped) {
                // Recorded as a warning, so it reaches Parsed.warnings and never blocks the parse.
                problems.add(ConfigError.warning(file, "arenas." + arena.id() + ".plots",
                        "hay parcelas con menos posiciones en «machines» que farm.machine-slots ("
                                + farm.machineSlots() + "): allí no se podrán comprar todas las máquinas"));
            }
        }
    }

    private static Catalog readCatalog(
            ConfigNode productsNode, ConfigNode animalsNode,
            List<MachineDef> machines, List<UpgradeDef> upgrades, ContractRules contracts,
            FarmDef farm, MatchRules rules, List<ConfigError> problems
    ) {
        // A separate reader for products.yml keeps its unknown-key report tied to that file.
        ConfigReader pr = new ConfigReader(productsNode, problems);
        List<ProductDef> products = new ArrayList<>();
        for (String key : pr.keys("products", true)) {
            String base = "products." + key;
            // The product map key is itself the product key, validated by productKey below against
            // the base path.
            long price = pr.longInRange(base + ".sell-price", 1, 1_000_000, 1);
            boolean processed = pr.bool(base + ".processed", false);
            long lifetime = pr.longInRange(base + ".ground-lifetime-seconds", 5, 3_600, 120);
            // Invalid keys are recorded and dropped. Valid products store ground lifetime in ms,
            // so the fallback 120 becomes 120 000.
            productKey(productsNode.file(), base, key, problems)
                    .ifPresent(k -> products.add(new ProductDef(k, Coins.of(price), processed, lifetime * 1000L)));
        }
        pr.reportUnknownKeys();

        ConfigReader ar = new ConfigReader(animalsNode, problems);
        List<AnimalDef> animals = new ArrayList<>();
        for (String key : ar.keys("animals", true)) {
            String base = "animals." + key;
            long price = ar.longInRange(base + ".price", 0, 1_000_000, 50);
            String product = ar.string(base + ".product", "egg", 32);
            long produce = ar.longInRange(base + ".produce-interval-seconds", 1, 3_600, 30);
            int units = ar.intInRange(base + ".feed.units-per-cycle", 1, 64, 1);
            long feedInterval = ar.longInRange(base + ".feed.interval-seconds", 1, 3_600, 60);
            // An animal must not need feeding more often than it produces. With produce 30 and
            // feed 20, an error is recorded and the animal is skipped.
            if (feedInterval < produce) {
                problems.add(ConfigError.error(animalsNode.file(), base + ".feed.interval-seconds",
                        "debe ser mayor o igual que produce-interval-seconds (" + produce + ")"));
                continue;
            }
            // The product is only checked as a valid key here. Whether it names a defined product
            // is not checked in this method.
            productKey(animalsNode.file(), base + ".product", product, problems)
                    .ifPresent(p -> animals.add(new AnimalDef(key, Coins.of(price), p,
                            produce * 1000L, units, feedInterval * 1000L)));
        }

        // Feeder settings sit in animals.yml and are read before its unknown-key report.
        long unitPrice = ar.longInRange("feeding.unit-price", 1, 1_000_000, 3);
        int capacity = ar.intInRange("feeding.feeder-capacity", 1, 10_000, 20);
        boolean emergency = ar.bool("feeding.emergency-ration.enabled", true);
        long emergencyInterval = ar.longInRange(
                "feeding.emergency-ration.interval-seconds", 1, 3_600, 90);
        // Comes after both the animal loop and the feeding reads.
        ar.reportUnknownKeys();

        // This checks the whole shared list, not only catalog problems. An earlier error in
        // config, machines, upgrades or contracts also stops the Catalog from being built from
        // partial lists.
        if (problems.stream().anyMatch(ConfigError::isError)) {
            return null;
        }
        try {
            Catalog catalog = new Catalog(products, animals, machines, upgrades, contracts,
                    new FeederDef(Coins.of(unitPrice), capacity, emergency, emergencyInterval * 1000L),
                    farm);
            // Once the catalog is built, it is checked against the starting balance from match
            // rules.
            catalog.requireAffordableOpening(rules.startingBalance());
            return catalog;
        } catch (IllegalArgumentException e) {
            // Constructor and affordability rejections are both reported at the root of
            // animals.yml with a "balance no válido" prefix.
            problems.add(ConfigError.error(animalsNode.file(), "",
                    "balance no válido: " + e.getMessage()));
            return null;
        }
    }

    private static Optional<ProductKey> productKey(
            String file, String path, String value, List<ConfigError> problems
    ) {
        try {
            // ProductKey.of decides what a valid key is. Its IllegalArgumentException is turned
            // into a recorded error and an empty result.
            return Optional.of(ProductKey.of(value));
        } catch (IllegalArgumentException e) {
            problems.add(ConfigError.error(file, path,
                    "clave de producto no válida «" + value + "»: minúsculas, números y «_», empezando por letra"));
            return Optional.empty();
        }
    }

    private static List<ArenaSettings> readArenas(
            ConfigNode node, MatchRules rules, List<ConfigError> problems
    ) {
        ConfigReader r = new ConfigReader(node, problems);
        List<ArenaSettings> arenas = new ArrayList<>();
        // Tracks the ids already accepted, so a repeated id is rejected like a malformed one, with
        // the same message.
        Set<String> ids = new HashSet<>();
        for (String id : r.keys("arenas", false)) {
            String base = "arenas." + id;
            if (!ARENA_ID.matcher(id).matches() || !ids.add(id)) {
                problems.add(ConfigError.error(node.file(), base,
                        "identificador no válido: minúsculas, números, «-» y «_», hasta 32 caracteres"));
                // A rejected id skips the whole arena, so none of its fields are read.
                continue;
            }
            boolean enabled = r.bool(base + ".enabled", true);
            // Stays null when mode is absent or invalid. The plot-count check then falls back to
            // match.min-players.
            MatchMode mode = null;
            if (node.get(base + ".mode").isPresent()) {
                String rawMode = r.string(base + ".mode", "", 16);
                Optional<MatchMode> parsedMode = MatchMode.parse(rawMode);
                if (parsedMode.isEmpty()) {
                    problems.add(ConfigError.error(node.file(), base + ".mode",
                            "modo no válido «" + rawMode + "»: solo, 1v1, 1v1v1, 2v2 o 1v1v1v1"));
                } else {
                    mode = parsedMode.get();
                }
            }
            // A bad world name is recorded, but the arena is still built so its other faults are
            // also reported.
            String world = r.string(base + ".world", "world", 64);
            if (!WORLD_NAME.matcher(world).matches()) {
                problems.add(ConfigError.error(node.file(), base + ".world", "nombre de mundo no válido"));
            }

            // Without valid bounds, no containment check is possible, so the arena is dropped
            // before its plots and market are read.
            Box bounds = box(r, node.file(), base + ".bounds", problems);
            if (bounds == null) {
                continue;
            }

            List<PlotSettings> plots = new ArrayList<>();
            // The declared number of plot entries, including plots later dropped for a bad pen.
            int count = r.listSize(base + ".plots");
            for (int i = 0; i < count; i++) {
                String plotPath = base + ".plots[" + i + "]";
                // Each plot gets its own reader over the list element, so its paths are relative,
                // such as "spawn.x".
                ConfigReader plot = new ConfigReader(r.listElement(base + ".plots", i), problems);
                Point spawn = point(plot, "spawn");
                // The pen is read with the relative key "pen", but errors are reported under the
                // full plot path.
                Box pen = box(plot, node.file(), plotPath + ".pen", "pen", problems);
                Point feeder = position(plot, "feeder");
                Point storage = position(plot, "storage");

                List<Point> machines = new ArrayList<>();
                // Only a plot that declares machines gets positions. Without it the list stays
                // empty, which warnPlotsWithoutMachineRoom can later flag.
                if (r.listElement(base + ".plots", i).get("machines").isPresent()) {
                    for (int m = 0; m < plot.listSize("machines"); m++) {
                        ConfigReader slot = new ConfigReader(plot.listElement("machines", m), problems);
                        // Machine slots have no facing. y falls back to 64, and x and z fall back
                        // to 0.
                        Point at = new Point(
                                slot.doubleInRange("x", -COORD, COORD, 0),
                                slot.doubleInRange("y", -64, 320, 64),
                                slot.doubleInRange("z", -COORD, COORD, 0), 0, 0);
                        slot.reportUnknownKeys();
                        // A slot outside the bounds is recorded, but it stays in the list, since
                        // the error will fail the parse anyway.
                        if (!bounds.contains(at)) {
                            problems.add(ConfigError.error(node.file(), plotPath + ".machines[" + m + "]",
                                    "fuera de bounds"));
                        }
                        machines.add(at);
                    }
                }
                // Comes after spawn, pen, feeder, storage and machines have all been read.
                plot.reportUnknownKeys();

                if (!bounds.contains(spawn)) {
                    problems.add(ConfigError.error(node.file(), plotPath + ".spawn", "fuera de bounds"));
                }
                if (!bounds.contains(feeder)) {
                    problems.add(ConfigError.error(node.file(), plotPath + ".feeder", "fuera de bounds"));
                }
                if (!bounds.contains(storage)) {
                    problems.add(ConfigError.error(node.file(), plotPath + ".storage", "fuera de bounds"));
                }
                // The pen counts as inside only when both of its corners fall within the arena
                // bounds.
                if (pen != null && (!bounds.contains(pen.min()) || !bounds.contains(pen.max()))) {
                    problems.add(ConfigError.error(node.file(), plotPath + ".pen", "fuera de bounds"));
                }
                // A null pen already produced an error in box, so the plot is dropped without
                // another message.
                if (pen != null) {
                    plots.add(new PlotSettings(spawn, pen, feeder, storage, machines));
                }
            }
            // An enabled arena needs one plot per player: the declared mode's head
            // count, otherwise match.min-players.
            int requiredPlots = mode != null ? mode.targetPlayers() : rules.minPlayers();
            // The count includes dropped plots, so a shortfall hidden by a bad pen still fails
            // through the pen error. For example, with min-players 2, an enabled arena with one
            // plot and no mode is an error. Disabled arenas skip this check.
            if (enabled && count < requiredPlots) {
                problems.add(ConfigError.error(node.file(), base + ".plots",
                        mode != null
                                ? "hacen falta al menos " + requiredPlots + " parcelas para el modo "
                                        + mode.id()
                                : "hacen falta al menos " + requiredPlots
                                        + " parcelas (match.min-players)"));
            }

            // The market position has no facing, and it must also lie within the arena bounds.
            Point market = position(r, base + ".market");
            if (!bounds.contains(market)) {
                problems.add(ConfigError.error(node.file(), base + ".market", "fuera de bounds"));
            }
            // An arena is added even when its own fields had errors. Those errors still make parse
            // throw.
            arenas.add(new ArenaSettings(id, enabled, world, bounds, plots, market, mode));
        }
        r.reportUnknownKeys();
        return arenas;
    }

    private static Box box(ConfigReader r, String file, String path, List<ConfigError> problems) {
        // For arena bounds, the read key and the reported path are the same.
        return box(r, file, path, path, problems);
    }

    /**
     * key is relative to the reader r and is used for reading, while path is the full path used in
     * messages.
     */
    private static Box box(ConfigReader r, String file, String path, String key, List<ConfigError> problems) {
        // The long reads are limited to ±30 000 000 and -64..320, so the cast to int cannot
        // overflow.
        int[] min = {
                (int) r.longInRange(key + ".min.x", -30_000_000, 30_000_000, 0),
                (int) r.longInRange(key + ".min.y", -64, 320, 0),
                (int) r.longInRange(key + ".min.z", -30_000_000, 30_000_000, 0)
        };
        int[] max = {
                (int) r.longInRange(key + ".max.x", -30_000_000, 30_000_000, 0),
                (int) r.longInRange(key + ".max.y", -64, 320, 0),
                (int) r.longInRange(key + ".max.z", -30_000_000, 30_000_000, 0)
        };
        // Each axis is checked on its own. For example, min.x 10 and max.x 5 is rejected. When
        // every value is missing, min and max both fall back to 0 and pass the check.
        if (min[0] > max[0] || min[1] > max[1] || min[2] > max[2]) {
            problems.add(ConfigError.error(file, path, "min debe ser menor o igual que max"));
            return null;
        }
        return new Box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /**
     * Used for fixed spots such as feeder, storage and market. Yaw and pitch are always 0, and y
     * falls back to 64.
     */
    private static Point position(ConfigReader r, String base) {
        return new Point(
                r.doubleInRange(base + ".x", -COORD, COORD, 0),
                r.doubleInRange(base + ".y", -64, 320, 64),
                r.doubleInRange(base + ".z", -COORD, COORD, 0), 0, 0);
    }

    /**
     * Like position, but also reads a facing: yaw between -360 and 360 and pitch between -90 and
     * 90, both falling back to 0.
     */
    private static Point point(ConfigReader r, String base) {
        return new Point(
                r.doubleInRange(base + ".x", -COORD, COORD, 0),
                r.doubleInRange(base + ".y", -64, 320, 64),
                r.doubleInRange(base + ".z", -COORD, COORD, 0),
                (float) r.doubleInRange(base + ".yaw", -360, 360, 0),
                (float) r.doubleInRange(base + ".pitch", -90, 90, 0));
    }
}
