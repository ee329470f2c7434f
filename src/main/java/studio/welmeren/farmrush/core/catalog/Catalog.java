/*
 * Builds the server's immutable catalog from lists of definitions. Each list becomes an
 * insertion-ordered, unmodifiable map keyed by its key, and duplicates are rejected.
 * balanceProblems then checks cross references and economic rules for the whole set at once and
 * throws a single IllegalArgumentException joining every problem. The public constructors always
 * start without a market. with() returns a copy that shares the same maps and validates only the
 * new events and stages against them. requireAffordableOpening is a separate check that callers
 * run with a starting balance, since no constructor invokes it.
 */
package studio.welmeren.farmrush.core.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;

/// El catálogo completo del servidor, validado como unidad.
///
/// Un catálogo válido nunca contiene un animal cuyo pienso cueste más de lo que
/// produce ni una máquina cuyo producto no valga más que sus ingredientes.
public final class Catalog {

    /**
     * Expresses the two-minute feed window of requireAffordableOpening in milliseconds.
     */
    private static final long MINUTE_MILLIS = 60_000;

    /**
     * Each map keeps the order of its source list and is wrapped unmodifiable. The getters
     * therefore hand out the same read-only views, and copies made by with() can share them.
     */
    private final Map<ProductKey, ProductDef> products;
    private final Map<String, AnimalDef> animals;
    private final Map<String, MachineDef> machines;
    private final Map<UpgradeType, UpgradeDef> upgrades;
    /**
     * Contract, dynamics, feeder and farm settings are stored as given, since each record
     * validates its own ranges.
     */
    private final ContractRules contracts;
    private final Dynamics dynamics;
    private final FeederDef feeder;
    private final FarmDef farm;

    /**
     * Catalog with no machines, no upgrades and no contracts. The balance checks still run on
     * products, animals and the farm's starter animal.
     */
    public Catalog(final List<ProductDef> products, final List<AnimalDef> animals,
            final FeederDef feeder, final FarmDef farm) {
        this(products, animals, List.of(), List.of(), feeder, farm);
    }

    /**
     * Same as the full constructor but with ContractRules.NONE, so no contract product needs to
     * exist.
     */
    public Catalog(final List<ProductDef> products, final List<AnimalDef> animals,
            final List<MachineDef> machines, final List<UpgradeDef> upgrades,
            final FeederDef feeder, final FarmDef farm) {
        this(products, animals, machines, upgrades, ContractRules.NONE, feeder, farm);
    }

    public Catalog(final List<ProductDef> products, final List<AnimalDef> animals,
            final List<MachineDef> machines, final List<UpgradeDef> upgrades,
            final ContractRules contracts, final FeederDef feeder, final FarmDef farm) {
        // Every field that balanceProblems reads must be assigned before it runs at the end.
        // Calling it earlier would read null maps.
        this.contracts = Objects.requireNonNull(contracts, "contracts");
        // Public constructors never attach a market. Dynamics.NONE has no events or stages, so
        // nothing here needs the reference checks done in the private constructor.
        this.dynamics = Dynamics.NONE;
        final Map<String, MachineDef> machineMap = new LinkedHashMap<>();
        for (final MachineDef machine : machines) {
            // put returns the previous mapping, so a second definition with the same key is
            // detected here. It aborts construction instead of silently replacing the first.
            if (machineMap.put(machine.key(), machine) != null) {
                throw new IllegalArgumentException("Máquina repetida: " + machine.key());
            }
        }
        final Map<UpgradeType, UpgradeDef> upgradeMap = new LinkedHashMap<>();
        for (final UpgradeDef upgrade : upgrades) {
            if (upgradeMap.put(upgrade.type(), upgrade) != null) {
                throw new IllegalArgumentException("Mejora repetida: " + upgrade.type());
            }
        }
        this.machines = Collections.unmodifiableMap(machineMap);
        this.upgrades = Collections.unmodifiableMap(upgradeMap);
        this.feeder = Objects.requireNonNull(feeder, "feeder");
        this.farm = Objects.requireNonNull(farm, "farm");
        final Map<ProductKey, ProductDef> productMap = new LinkedHashMap<>();
        for (final ProductDef product : products) {
            if (productMap.put(product.key(), product) != null) {
                throw new IllegalArgumentException("Producto repetido: " + product.key());
            }
        }
        final Map<String, AnimalDef> animalMap = new LinkedHashMap<>();
        for (final AnimalDef animal : animals) {
            if (animalMap.put(animal.key(), animal) != null) {
                throw new IllegalArgumentException("Animal repetido: " + animal.key());
            }
        }
        this.products = Collections.unmodifiableMap(productMap);
        this.animals = Collections.unmodifiableMap(animalMap);
        // Problems are collected rather than thrown one by one, so the message lists every
        // contradiction, separated by "; ".
        final List<String> problems = balanceProblems();
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", problems));
        }
    }

    public Optional<ProductDef> product(final ProductKey key) {
        return Optional.ofNullable(products.get(key));
    }

    public Map<ProductKey, ProductDef> products() {
        return products;
    }

    public Optional<AnimalDef> animal(final String key) {
        return Optional.ofNullable(animals.get(key));
    }

    public Map<String, AnimalDef> animals() {
        return animals;
    }

    /**
     * Copy used by with(): it shares the base catalog's unmodifiable maps and records and swaps
     * only the market. Balance rules are not rechecked because none of them reads Dynamics. Only
     * the new events and stages are validated against the shared maps.
     */
    private Catalog(final Catalog base, final Dynamics dynamics) {
        this.products = base.products;
        this.animals = base.animals;
        this.machines = base.machines;
        this.upgrades = base.upgrades;
        this.contracts = base.contracts;
        this.feeder = base.feeder;
        this.farm = base.farm;
        this.dynamics = dynamics;
        final List<String> problems = new ArrayList<>();
        for (final EventDef event : dynamics.events()) {
            final boolean known = switch (event.target()) {
                // The product map is keyed by ProductKey, so a sell-price event matches by
                // scanning for a key whose value() equals the event's string targetKey.
                case SELL_PRICE -> products.keySet().stream()
                        .anyMatch(product -> product.value().equals(event.targetKey()));
                // Speed events must name an existing animal key.
                case ANIMAL_SPEED -> animals.containsKey(event.targetKey());
                // Feed-price and contract-reward events name no product or animal, so their
                // targetKey must be empty and any text there is reported. The switch expression
                // has no default, so a new target constant fails to compile until it is handled
                // here.
                case FEED_PRICE, CONTRACT_REWARD -> event.targetKey().isEmpty();
            };
            if (!known) {
                problems.add("events." + event.key() + ".key: no encaja con su objetivo " + event.target());
            }
        }
        for (final StageDef stage : dynamics.stages()) {
            // Each unlock reference that names no defined machine or upgrade adds its own problem.
            stage.unlocks().stream()
                    .filter(reference -> !exists(reference))
                    .forEach(reference -> problems.add("stages." + stage.key() + ".unlocks: no existe " + reference));
        }
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", problems));
        }
    }

    /// El mismo catálogo con su mercado sustituido; no altera nada más.
    public Catalog with(final Dynamics changes) {
        // A null argument throws before any copy is made. An invalid market also throws and leaves
        // this catalog untouched.
        return new Catalog(this, Objects.requireNonNull(changes, "changes"));
    }

    /// `machine:<clave>` o `upgrade:<tipo>`.
    private boolean exists(final String reference) {
        // Only exact matches count. With a machine key mill, machine:mill exists. Upgrades use the
        // lower-case enum name, so upgrade:pen matches PEN while upgrade:PEN does not.
        return machines.keySet().stream().anyMatch(key -> reference.equals("machine:" + key))
                || upgrades.keySet().stream()
                        .anyMatch(type -> reference.equals("upgrade:" + type.name().toLowerCase(Locale.ROOT)));
    }

    public Dynamics dynamics() {
        return dynamics;
    }

    public Optional<MachineDef> machine(final String key) {
        return Optional.ofNullable(machines.get(key));
    }

    public Map<String, MachineDef> machines() {
        return machines;
    }

    public Optional<UpgradeDef> upgrade(final UpgradeType type) {
        return Optional.ofNullable(upgrades.get(type));
    }

    public Map<UpgradeType, UpgradeDef> upgrades() {
        return upgrades;
    }

    /// Tope duro de parcelas: lo que ofrece la parcela más lo que aporta la
    /// mejora `PEN` si está definida. Se calcula con las mejoras definidas, no
    /// con las que posee cada jugador.
    public int maxPenSlots() {
        // Example: penSlots 4 and a PEN upgrade with extraCapacity 2 give 6. Without a PEN
        // definition the result is 4.
        return farm.penSlots() + upgrade(UpgradeType.PEN).map(UpgradeDef::extraCapacity).orElse(0);
    }

    public ContractRules contracts() {
        return contracts;
    }

    public FeederDef feeder() {
        return feeder;
    }

    public FarmDef farm() {
        return farm;
    }

    /// Todas las contradicciones económicas del catálogo.
    private List<String> balanceProblems() {
        // Runs from the constructor after all maps are built. An unknown product skips that
        // definition's remaining checks through continue.
        final List<String> problems = new ArrayList<>();
        for (final AnimalDef animal : animals.values()) {
            final ProductDef product = products.get(animal.product());
            if (product == null) {
                problems.add("animals." + animal.key() + ".product: producto desconocido " + animal.product());
                continue;
            }
            // Compares feed cost and income per millisecond by cross-multiplying instead of
            // dividing: unitPrice·feedUnitsPerCycle/feedIntervalMillis against
            // sellPrice/produceIntervalMillis. Example: unit price 2, 3 units, producing every
            // 10_000 ms, feeding every 30_000 ms and a sell price of 5 give 60_000 against
            // 150_000, which passes. Overflow makes multiplyExact throw ArithmeticException out of
            // the constructor rather than adding a collected problem.
            final long feedCost = Math.multiplyExact(
                    Math.multiplyExact(feeder.unitPrice().amount(), animal.feedUnitsPerCycle()),
                    animal.produceIntervalMillis());
            final long income = Math.multiplyExact(product.sellPrice().amount(), animal.feedIntervalMillis());
            // Equal cost and income is accepted; only a strictly greater cost is a problem.
            if (feedCost > income) {
                problems.add("animals." + animal.key() + ": el pienso cuesta más de lo que produce");
            }
        }
        for (final MachineDef machine : machines.values()) {
            final ProductDef input = products.get(machine.input());
            final ProductDef output = products.get(machine.output());
            if (input == null || output == null) {
                problems.add("machines." + machine.key() + ": producto desconocido en la receta");
                continue;
            }
            // The output must be worth strictly more than the inputs. An input price of 4 with
            // inputAmount 3 costs 12, so an output of 12 is rejected and 13 is accepted.
            if (output.sellPrice().amount() <= Math.multiplyExact(
                    input.sellPrice().amount(), machine.inputAmount())) {
                problems.add("machines." + machine.key() + ": el producto no vale más que sus ingredientes");
            }
        }
        for (final UpgradeDef upgrade : upgrades.values()) {
            // Reports an upgrade whose requires names a type with no definition in this catalog.
            // An empty requires never triggers.
            if (upgrade.requires().filter(required -> !upgrades.containsKey(required)).isPresent()) {
                problems.add("upgrades." + upgrade.type() + ".requires: la mejora requerida no está definida");
            }
        }
        // Personal and global templates are checked alike, and each one whose product is undefined
        // adds a problem.
        Stream.concat(contracts.personal().stream(), contracts.global().stream())
                .filter(contract -> !products.containsKey(contract.product()))
                .forEach(contract -> problems.add(
                        "contracts." + contract.key() + ".product: producto desconocido " + contract.product()));
        // This check also guarantees that requireAffordableOpening finds the starter animal in the
        // map.
        if (!animals.containsKey(farm.starterAnimal())) {
            problems.add("farm.starter-animal: animal desconocido " + farm.starterAnimal());
        }
        return problems;
    }

    /// Comprueba que el saldo inicial cubre al menos 2 minutos de pienso para los
    /// animales iniciales, descontando el pienso inicial.
    public void requireAffordableOpening(final Coins startingBalance) {
        // Never null here, because the constructor rejects an unknown starter animal.
        final AnimalDef starter = animals.get(farm.starterAnimal());
        // Ceiling division of two minutes by the feed interval, counting a partial cycle as a
        // whole one. With 45_000 ms, (120_000 + 44_999) / 45_000 = 3 cycles.
        final long cycles = (2 * MINUTE_MILLIS + starter.feedIntervalMillis() - 1) / starter.feedIntervalMillis();
        // Example: 3 cycles, 2 units per cycle and 2 initial animals need 12 units. With 5 initial
        // feed units, 7 must be bought. If the initial feed exceeds the need, the value goes
        // negative and the next line clamps it to zero.
        final long unitsNeeded = cycles * starter.feedUnitsPerCycle() * farm.initialAnimals() - farm.initialFeedUnits();
        final long cost = Math.max(0, unitsNeeded) * feeder.unitPrice().amount();
        // A balance equal to the cost is enough.
        if (startingBalance.amount() < cost) {
            throw new IllegalArgumentException(
                    "El saldo inicial (" + startingBalance + ") no cubre 2 minutos de pienso (" + cost + ")");
        }
    }
}
