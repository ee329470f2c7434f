/*
 * Keeps a Bukkit world in step with one farm match. Each participant's animals, eggs, feeder,
 * storage, machines and optional bot NPC, plus one shared market, get entities that are tracked in
 * maps keyed by domain id. sync() reads the domain, spawns whatever is missing or invalid through
 * the ensure* methods, and then sweeps away every entry whose id was not seen on that pass;
 * clear() drops everything at once. Domain events subscribed in the constructor remove eggs and
 * refresh the feeder label between syncs. animate() runs a separate cosmetic tick that moves
 * animals, puffs machine smoke and walks bot NPCs along BotPath routes. Nothing is spawned into an
 * unloaded chunk; the attempt simply repeats on the next sync.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mob;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

import studio.welmeren.farmrush.core.bot.BotActivity;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.collection.CollectionEvents;
import studio.welmeren.farmrush.core.common.CollectibleId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.match.Participant;
import studio.welmeren.farmrush.core.production.Animal;
import studio.welmeren.farmrush.core.production.Feeder;
import studio.welmeren.farmrush.core.production.Machine;
import studio.welmeren.farmrush.core.production.ProductionEvents;
import studio.welmeren.farmrush.paper.arena.Arena;
import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.presentation.AnimationQueue;
import studio.welmeren.farmrush.paper.presentation.Effects;

/**
 * Projects the farm state onto the Bukkit world: one reconciled visual per domain object.
 *
 * <p>Rendering is <b>purely a projection</b>: it reads the domain and synchronises the world to it. When an entity is
 * found missing, it is removed and recreated from the current domain state rather than "repaired" in place.
 *
 * <p><b>Geometry is grid-derived.</b> Every position comes from {@link FarmLayout}.
 */
public final class FarmRenderer {

    /** When false, plain armor stands stand in for display entities. */
    static boolean displayEntities = true;
    /** Final scale of an egg's item display. */
    private static final float EGG_SCALE = 0.45f;
    /** Scale a freshly laid egg starts at before it pops to full size. */
    private static final float EGG_START_SCALE = 0.05f;
    /**
     * Width and height, in blocks, of the Interaction hitbox spawned with every egg, in both the
     * dropped-item and the item-display modes.
     */
    private static final float EGG_HITBOX = 0.5f;
    private final EntityTags tags;
    private final MatchContext match;
    private final FarmLayout layout;
    private final World world;
    /**
     * Maps a participant to a plot index. An empty result makes sync() skip that participant, so
     * all of that participant's visuals are swept away.
     */
    private final Function<PlayerId, Optional<Integer>> plotOf;
    /**
     * Called with a participant the first time their feeder is seen empty with nothing left paid
     * for; see the starved set and labelFeeder.
     */
    private final Consumer<PlayerId> outOfFood;
    private final AnimationQueue animations;
    /**
     * A present name marks the participant as a bot and is the text shown over its NPC.
     */
    private final Function<PlayerId, Optional<String>> botNameOf;
    /**
     * Consulted on every sync to choose where the bot's NPC walks next, through botTargetFor.
     */
    private final Function<PlayerId, BotActivity> botActivityOf;
    /** Who is currently starved, so "out of food" fires once per episode, not every sync. */
    private final Set<PlayerId> starved = new HashSet<>();

    /** Live animal visuals, keyed by their domain id. */
    private final Map<ProducerId, Entity> animals = new HashMap<>();
    /** Distance a bot NPC moves per animation tick. */
    private static final double BOT_STEP = 0.18;
    /** Live egg visuals. A collectible may fan out into more than one entity; all of them are owned here. */
    private final Map<CollectibleId, List<Entity>> products = new HashMap<>();
    /** Where an egg lies once settled, so its collector/storer effect plays over the right cell. */
    private final Map<CollectibleId, Location> spots = new HashMap<>();

    /**
     * Source of the world, plot spawns and pen bounds; the constructor dereferences it at once.
     */
    private final Arena arena;
    /**
     * Supplies custom models, items and spawns. Every spawn path falls back to vanilla entities
     * when it declines.
     */
    private final Integrations integrations;
    /** One feeder visual + its floating Display label per participant. */
    private final Map<PlayerId, StationView> feeders = new HashMap<>();
    /** One storage visual + label per participant. */
    private final Map<PlayerId, StationView> storages = new HashMap<>();
    /** One machine visual + label per installed machine. */
    private final Map<ProducerId, StationView> machines = new HashMap<>();
    /** The shared market stall. Exists once, so it is not keyed by anyone. */
    private StationView market;

    /** Floating name labels of bot NPCs, kept apart from their bodies. */
    private final Map<PlayerId, TextDisplay> botLabels = new HashMap<>();
    /** Whither each bot NPC is set walking. */
    private final Map<PlayerId, Location> botTargets = new HashMap<>();
    /** The planned route of each NPC, re-derived when the target moves or the path is blocked. */
    private final Map<PlayerId, Route> routes = new HashMap<>();

    /** How many times a vanished entity was re-established (diagnostic). */
    private int recreated;

    private static final class StationView {

        final List<Entity> entities;
        final Entity label;
        /**
         * Last component pushed to the label, so setLabel can skip an identical update.
         */
        Component text;
        /** The fingerprint {@link #text} was rendered from; see {@link #setLabelIfChanged}. */
        String labelState;

        /**
         * The label is expected to be one of the entities, so removing the view also removes the
         * label.
         */
        StationView(List<Entity> entities, Entity label) {

            this.entities = entities;

            this.label = label;
        }

        /**
         * True only when every piece is still live. An empty list also counts as valid, because
         * allMatch is true on no elements.
         */
        boolean isValid() {

            return entities.stream().allMatch(Entity::isValid);
        }

        /**
         * The list is not cleared; a removed view is always dropped from its map or replaced right
         * after this call.
         */
        void remove() {

            entities.forEach(Entity::remove);
        }
    }

    /**
     * Renderer for a match without bots: the bot name is always empty, so no NPCs are ever
     * spawned, and the activity defaults to IDLE.
     */
    public FarmRenderer(
            EntityTags tags,
            Arena arena,
            MatchContext match,
            Function<PlayerId, Optional<Integer>> plotOf,
            Consumer<PlayerId> outOfFood,
            Integrations integrations,
            AnimationQueue animations
    ) {

        this(tags, arena, match, plotOf, outOfFood, integrations, animations, p -> Optional.empty(), p -> BotActivity.IDLE);
    }

    /**
     * Builds a renderer bound to one match and arena, and starts listening to its domain events.
     */
    public FarmRenderer(
            EntityTags tags,
            Arena arena,
            MatchContext match,
            Function<PlayerId, Optional<Integer>> plotOf,
            Consumer<PlayerId> outOfFood,
            Integrations integrations,
            AnimationQueue animations,
            Function<PlayerId, Optional<String>> botNameOf,
            Function<PlayerId, BotActivity> botActivityOf
    ) {

        // Field initializers run before this body, so the maps used by the event handlers below
        // already exist when the first event arrives.
        this.integrations = Objects.requireNonNull(integrations, "integrations");

        this.outOfFood = Objects.requireNonNull(outOfFood, "outOfFood");

        this.animations = Objects.requireNonNull(animations, "animations");

        this.botNameOf = Objects.requireNonNull(botNameOf, "botNameOf");

        this.botActivityOf = Objects.requireNonNull(botActivityOf, "botActivityOf");

        this.tags = Objects.requireNonNull(tags, "tags");

        this.match = Objects.requireNonNull(match, "match");

        this.arena = arena;

        // Every spawn, block test and chunk check in this class goes through this one world.
        this.world = arena.world();

        // The layout is sized by the catalog's maximum pen slots and is built once; all positions
        // come from it.
        this.layout = new FarmLayout(arena, match.catalog().maxPenSlots());

        this.plotOf = Objects.requireNonNull(plotOf, "plotOf");

        // Events speak the domain; consequences are re-established here, in presentation.
        match.events().subscribe(CollectionEvents.CollectibleCollected.class, e -> {

            // The spot must be read before removeProduct, which deletes it. An egg that was never
            // spawned (for example, its chunk was unloaded) has no spot, so its effect is skipped.
            Location at = spots.get(e.collectible().id());

            removeProduct(e.collectible().id());

            if (at != null) Effects.eggCollected(this.animations, at);
        });

        // Same order as for collection: remember where the egg lay, remove it, then play the store
        // effect there.
        match.events().subscribe(CollectionEvents.CollectibleStored.class, e -> {

            Location at = spots.get(e.collectible().id());

            removeProduct(e.collectible().id());

            if (at != null) Effects.eggStored(this.animations, at);
        });

        // An expired egg simply vanishes, with no effect.
        match.events().subscribe(CollectionEvents.CollectibleExpired.class, e ->

                removeProduct(e.collectible().id()));

        // Updates the label immediately rather than waiting for the next sync. labelFeeder does
        // nothing when this owner's feeder has not been spawned yet.
        match.events().subscribe(ProductionEvents.FeederChanged.class, e ->

                labelFeeder(e.player(), e.units(), e.capacity()));

        // A finished batch plays an effect over its machine.
        match.events().subscribe(ProductionEvents.BatchCompleted.class, e ->

                machineLocation(e.player(), e.producer()).ifPresent(at ->
                        Effects.batchCompleted(this.animations, at)));

        // Only plays an effect; the entity itself appears on the next sync.
        match.events().subscribe(ProductionEvents.ProducerAdded.class, this::onProducerAdded);
    }

    /** Pops a freshly installed producer in. Ignored outside a running match and for players without a plot. */
    private void onProducerAdded(ProductionEvents.ProducerAdded event) {

        // Producers added while the match is starting or ending do not get the install effect.
        if (match.state() != MatchState.RUNNING) return;

        Optional<Integer> plot = plotOf.apply(event.player());

        if (plot.isEmpty()) return;

        // Animals are searched first. A matching animal plays the purchase effect at its pen slot
        // and returns, so the machine lookup runs only for non-animal producers.
        for (Animal animal : match.production().animals(event.player())) {

            if (!animal.id().equals(event.producer())) continue;

            Effects.animalBought(animations, layout.animal(plot.get(), animal.slot()));

            return;
        }
        // If the producer is neither an animal nor a machine with a laid-out slot, nothing plays.
        match.production().machine(event.player(), event.producer()).flatMap(m ->

                layout.machine(plot.get(), m.slot())).ifPresent(at ->

                Effects.machineInstalled(animations, at));
    }

    /** Where a machine stands on a plot, or empty when either has gone from the domain. */
    private Optional<Location> machineLocation(PlayerId owner, ProducerId id) {

        // Used by the BatchCompleted handler; an owner without a plot gets no effect.
        Optional<Integer> plot = plotOf.apply(owner);

        if (plot.isEmpty()) return Optional.empty();

        return match.production().machine(owner, id).flatMap(m -> layout.machine(plot.get(), m.slot()));
    }

    // ---------------------------------------------------------------
    // Inspection
    // ---------------------------------------------------------------

    /** Total entities currently rendered. */
    public int entityCount() {

        // Each animal is one entity. Eggs and stations count every entity in their lists,
        // including hitboxes and labels.
        int count = animals.size();

        for (List<Entity> eggs : products.values()) count += eggs.size();

        for (StationView view : feeders.values()) count += view.entities.size();

        for (StationView view : storages.values()) count += view.entities.size();

        for (StationView view : machines.values()) count += view.entities.size();

        // Bot bodies and their separate labels are counted apart. The market counts only once it
        // has been built.
        return count + botEntities.size() + botLabels.size()
                + (market == null ? 0 : market.entities.size());
    }

    /** How many vanished entities were re-established. */
    public int recreated() {

        return recreated;
    }

    /** The rendered visual for an animal, for interaction handling. */
    public Optional<Entity> animalEntity(ProducerId id) {

        // Empty when the animal has not been spawned, for example while its chunk is unloaded. The
        // entity may also be present but no longer valid.
        return Optional.ofNullable(animals.get(id));
    }

    /** The rendered entities of an egg, for interaction handling. */
    public List<Entity> productEntities(CollectibleId id) {

        // Returns the stored list itself, or an immutable empty list for an unknown id.
        return products.getOrDefault(id, List.of());
    }
    /** The NPC entity animating each bot. */
    private final Map<PlayerId, Entity> botEntities = new HashMap<>();

    /**
     * Reconciles live entities against the domain. Everything is keyed off the domain read here; visuals whose domain
     * object is gone are removed.
     */
    public void sync() {

        // Visuals exist only from STARTING through ENDING; any other state strips the world.
        MatchState state = match.state();

        if (state != MatchState.STARTING && state != MatchState.RUNNING
                && state != MatchState.FINISHING && state != MatchState.ENDING) {

            clear();

            return;
        }

        // Ids seen on this pass. Everything not collected here is removed in the sweep at the end.
        Set<ProducerId> liveAnimals = new HashSet<>();

        Set<CollectibleId> liveProducts = new HashSet<>();

        Set<PlayerId> liveFeeders = new HashSet<>();

        Set<ProducerId> liveMachines = new HashSet<>();

        Set<PlayerId> liveBots = new HashSet<>();

        // Each participant is handled in full before the next: bot, animals, eggs, feeder,
        // storage, then machines.
        for (Participant participant : match.participants()) {

            PlayerId owner = participant.id();

            Optional<Integer> plot = plotOf.apply(owner);

            Optional<Feeder> feeder = match.production().feeder(owner);

            // A participant without a plot or a feeder contributes nothing to the live sets, so
            // all of their entities, including a bot NPC, are removed below.
            if (plot.isEmpty() || feeder.isEmpty()) continue;
            // The NPC target is refreshed here on every sync, even when the body already exists.
            Optional<String> botName = botNameOf.apply(owner);

            if (botName.isPresent()) {

                liveBots.add(owner);

                ensureBotNpc(plot.get(), owner, botName.get());
            }
            // Animal id to pen slot, filled before the eggs so each egg can fall back to its
            // source's slot.
            Map<ProducerId, Integer> slots = new HashMap<>();

            for (Animal animal : match.production().animals(owner)) {

                slots.put(animal.id(), animal.slot());

                liveAnimals.add(animal.id());

                ensureAnimal(plot.get(), animal);
            }
            // Animals must be ensured first: ensureProduct places a new egg beside its hen's
            // current entity when that entity is live.
            for (Collectible item : match.collection().visibleFor(owner)) {

                liveProducts.add(item.id());

                // An egg whose source animal is no longer listed falls back to slot 0.
                ensureProduct(plot.get(), slots.getOrDefault(item.source(), 0), item);
            }
            // Marked live even if the spawn below is skipped for an unloaded chunk, so an existing
            // stale view is kept rather than swept.
            liveFeeders.add(owner);

            ensureFeeder(plot.get(), owner, feeder.get());

            // Storage has no domain id of its own; it shares the liveFeeders set, so it exists
            // exactly when the feeder does.
            ensureStorage(plot.get(), owner);
            for (Machine machine : match.production().machines(owner)) {

                liveMachines.add(machine.id());

                ensureMachine(plot.get(), machine);
            }
        }
        // The market is ensured on every pass, even with no participants, and is never swept here;
        // only clear() removes it.
        ensureMarket();
        // Anything no longer in the domain is removed.
        animals.entrySet().removeIf(e -> {

            if (liveAnimals.contains(e.getKey())) return false;

            e.getValue().remove();

            return true;
        });

        // Iterates over a copy because removeProduct removes keys from products.
        for (CollectibleId id : new java.util.ArrayList<>(products.keySet())) {

            if (!liveProducts.contains(id)) removeProduct(id);
        }

        // Each key in liveFeeders keeps both its feeder and its storage view.
        removeStationsNotIn(feeders, liveFeeders);

        removeStationsNotIn(storages, liveFeeders);

        removeStationsNotIn(machines, liveMachines);
        // A departed bot also loses its walk target, route and floating label, so a later bot
        // under the same id starts fresh.
        botEntities.entrySet().removeIf(e -> {

            if (liveBots.contains(e.getKey())) return false;

            e.getValue().remove();

            botTargets.remove(e.getKey());

            routes.remove(e.getKey());

            removeBotLabel(e.getKey());

            return true;
        });
    }

    /** Removes the visuals whose domain object no longer exists. */

    private static <K> void removeStationsNotIn(Map<K, StationView> views, Set<K> live) {

        // Removes the entities before dropping the map entry, so no live station entity is left
        // untracked.
        views.entrySet().removeIf(e -> {

            if (live.contains(e.getKey())) return false;

            e.getValue().remove();

            return true;
        });
    }

    /**
     * Counts animate() calls and is never reset; only its value modulo SMOKE_EVERY_TICKS is used.
     */
    private int animateTicks;

    /** Animation ticks between smoke puffs over a working machine. */
    private static final int SMOKE_EVERY_TICKS = 10;

    /**
     * Advances one animation tick: animals wander in their pens, working machines smoke every
     * {@link #SMOKE_EVERY_TICKS} ticks, and bot NPCs walk toward their targets. Purely cosmetic.
     */
    public void animate() {

        // Pre-increment, so the first call gives 1 and smoke first fires on the tenth call, then
        // on the 20th, 30th and so on.
        boolean smoke = ++animateTicks % SMOKE_EVERY_TICKS == 0;

        for (Participant participant : match.participants()) {

            Optional<Integer> plot = plotOf.apply(participant.id());

            if (plot.isEmpty()) continue;

            for (Animal animal : match.production().animals(participant.id())) {

                Entity entity = animals.get(animal.id());

                // Animals not yet spawned or invalid are skipped; sync() is what brings them back.
                if (entity == null || !entity.isValid()) continue;

                // One Wander per animal, created on first use from the id's value and kept across
                // ticks. Each step is bounded by the plot's pen.
                Location to = walks
                        .computeIfAbsent(animal.id(), id -> new Wander(id.value()))
                        .next(entity.getLocation(), arena.settings().plot(plot.get()).pen());

                // A null step leaves the animal where it is this tick.
                if (to != null) entity.teleport(to);
            }
            // Smoke shows only while the match runs, even though sync() keeps machines visible in
            // other states.
            if (smoke && match.state() == MatchState.RUNNING) {

                for (Machine machine :

                        match.production().machines(participant.id())) {

                    // Only machines in PROCESSING smoke; blocked, idle and ready machines stay
                    // quiet.
                    if (machine.state() != studio.welmeren.farmrush.core.production.ProducerState.PROCESSING) continue;

                    layout.machine(plot.get(), machine.slot()).ifPresent(at ->

                            Effects.machineWorking(this.animations, at));
                }
            }
            // A bot walks only when its body is live and sync() has given it a target.
            Entity botEntity = botEntities.get(participant.id());

            Location target = botTargets.get(participant.id());

            if (botEntity != null && botEntity.isValid() && target != null) {

                stepTowards(participant.id(), botEntity, target);

                // The label follows after the step, so it is positioned against the body's new
                // location.
                followBot(participant.id(), botEntity);
            }
        }
    }

    /** A planned route: the cells it still has to cross, plus the goal it was planned for. */
    private static final class Route {

        /**
         * The cell the route was planned for. A new target in the same cell keeps the current
         * route.
         */
        private final BotPath.Cell goal;
        /**
         * Cells still to cross, front first. Each is removed once the NPC snaps onto its centre.
         */
        private final java.util.Deque<BotPath.Cell> cells;

        private Route(BotPath.Cell goal, List<BotPath.Cell> cells) {

            this.goal = goal;

            // Copied into a deque so cells can be polled off the front without altering the list
            // BotPath returned.
            this.cells = new java.util.ArrayDeque<>(cells);
        }
    }

    /** Walks a NPC one step toward {@code target} along a path of free cells. */
    private void stepTowards(PlayerId owner, Entity entity, Location target) {

        // Across worlds there is no path, so the NPC stays put.
        Location from = entity.getLocation();

        if (!from.getWorld().equals(target.getWorld())) return;

        // The NPC is treated as walking on the target's level. A cell is free when both its foot
        // block and the block above it are non-solid.
        int y = target.getBlockY();

        BotPath.Free free = (x, z) ->
                !world.getBlockAt(x, y, z).getType().isSolid()
                        && !world.getBlockAt(x, y + 1, z).getType().isSolid();

        BotPath.Cell here = new BotPath.Cell(from.getBlockX(), from.getBlockZ());

        BotPath.Cell goal = new BotPath.Cell(target.getBlockX(), target.getBlockZ());

        Route route = routes.get(owner);

        // Plans again only when there is no route or the goal cell changed, not on every tick.
        if (route == null || !route.goal.equals(goal)) {

            route = new Route(goal, BotPath.find(here, goal, free));

            routes.put(owner, route);
        }
        // The next cell may have become blocked: drop the route so it is planned again.
        BotPath.Cell next = route.cells.peekFirst();

        // The cell the NPC already stands on is exempt from the blocked check. A blocked next cell
        // costs one tick of standing still, and the next tick plans a fresh route.
        if (next != null && !next.equals(here) && !free.test(next.x(), next.z())) {

            routes.remove(owner);

            return;
        }
        // Aim at the next cell's centre, or at the target itself once standing on the goal cell.
        // Arrival snaps to the aimed coordinates.
        double toX, toZ;

        // Cell centres add 0.5 to the block coordinate; for example, cell (3, -2) is aimed at
        // (3.5, -1.5).
        if (next != null) {

            toX = next.x() + 0.5;

            toZ = next.z() + 0.5;
        } else if (here.equals(goal) && free.test(goal.x(), goal.z())) {

            toX = target.getX();

            toZ = target.getZ();
        } else {

            // With no cells left and no free goal under it, the aim is the current position, so
            // only the height below can change.
            toX = from.getX();

            toZ = from.getZ();
        }
        double dx = toX - from.getX();

        double dz = toZ - from.getZ();

        // Horizontal distance only; the height is taken straight from the target.
        double dist = Math.hypot(dx, dz);

        Location to = from.clone();

        to.setY(target.getY());
        // Within one step the NPC lands exactly on the aim and that cell is consumed. Polling an
        // empty deque returns null and changes nothing.
        if (dist <= BOT_STEP) {

            to.setX(toX);

            to.setZ(toZ);

            route.cells.pollFirst();
        } else {

            // Otherwise it moves BOT_STEP along the unit direction. For example, dx 0.3 and dz 0.4
            // give dist 0.5, so it moves 0.108 in x and 0.144 in z.
            to.setX(from.getX() + dx / dist * BOT_STEP);

            to.setZ(from.getZ() + dz / dist * BOT_STEP);
        }
        // Skips teleports of under 0.001 blocks, which happens every tick once the NPC has
        // arrived.
        if (to.distanceSquared(from) < 1.0e-6) return;
        // Face where he is going, so he does not stride toward one thing while looking at another.
        if (dist > 0.01) to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));

        to.setPitch(0f);

        entity.teleport(to);
    }
    /** Deterministic wander state, one generator per visual. */
    private final Map<ProducerId, Wander> walks = new HashMap<>();

    /** Updates where a bot NPC walks, and spawns its body when it is missing. */
    private void ensureBotNpc(int plot, PlayerId owner, String displayName) {

        Entity current = botEntities.get(owner);

        Location spawn = arena.plotSpawn(plot);
        // What he is doing right now decides where he walks.
        botTargets.put(owner, botTargetFor(plot, botActivityOf.apply(owner)));

        // A live body ends the work here; only the target above was refreshed.
        if (current != null && current.isValid()) return;
        // The target is already updated, but the body waits for its spawn chunk to load.
        if (!isLoaded(spawn)) return;

        if (current != null) {

            current.remove();

            // A body that existed but went invalid counts as re-established.
            recreated++;
        }
        Entity body;

        if (displayEntities) {

            Villager npc = world.spawn(spawn, Villager.class);

            npc.setAdult();

            npc.setAware(false);

            // Use the farmer profession where the registry provides it.
            try {

                Villager.Profession farmer =
                        Registry.VILLAGER_PROFESSION.get(NamespacedKey.minecraft("farmer"));

                if (farmer != null) npc.setProfession(farmer);
            } catch (RuntimeException | LinkageError ignored) {
            }
            body = npc;
        } else {

            body = world.spawn(spawn, ArmorStand.class);
        }
        body.setGravity(false);

        body.setInvulnerable(true);

        body.setSilent(true);

        body.customName(Component.text(displayName));

        body.setCustomNameVisible(true);

        tags.tag(body, match.id(), "bot", owner.value().toString());

        botEntities.put(owner, body);
        // A respawned NPC stands somewhere the old route cannot know about.
        routes.remove(owner);

        // An old floating label is removed even when the new body will not get one.
        TextDisplay oldLabel = botLabels.remove(owner);

        if (oldLabel != null) oldLabel.remove();
        if (!integrations.applyBotModel(body) || !displayEntities) return;
        // A modelled body gets a separate floating name, carried along by followBot.
        TextDisplay label = world.spawn(botLabelAt(body), TextDisplay.class);

        label.setBillboard(Display.Billboard.CENTER);
        label.text(Component.text(displayName));

        tags.tag(label, match.id(), "bot", owner.value().toString());

        botLabels.put(owner, label);
    }

    /** Where a bot's floating name rides, above its head. */
    private static Location botLabelAt(Entity body) {

        // Placed 0.3 blocks above the top of the body's bounding height.
        return body.getLocation().add(0, body.getHeight() + 0.3, 0);
    }

    /** Carries the name along with the body; teleports only when the point has actually moved. */
    private void followBot(PlayerId owner, Entity body) {

        TextDisplay label = botLabels.get(owner);

        if (label == null || !label.isValid()) return;

        Location at = botLabelAt(body);

        // Moves only when the label drifts more than 0.01 blocks (0.0001 squared), avoiding a
        // teleport every tick while the NPC stands still.
        if (label.getLocation().distanceSquared(at) > 1.0e-4) label.teleport(at);
    }

    private void removeBotLabel(PlayerId owner) {

        // Missing labels are tolerated, so this may be called for bots that never had one.
        TextDisplay label = botLabels.remove(owner);

        if (label != null) label.remove();
    }

    /**
     * Where a bot goes for what it is doing. Targets are the things themselves rather than "the middle of the pen", so a
     * harvesting run reads as walking to your hens. Without a machine in slot 0 the bot goes to the feeder instead.
     */
    private Location botTargetFor(int plot, BotActivity activity) {

        // Every BotActivity constant is covered, so the switch needs no default. The feeder,
        // storage and market offsets keep the NPC beside the station rather than inside it.
        return switch (activity) {
            case HARVESTING -> layout.animal(plot, 0);
            // The clone keeps add from moving the layout's own location.
            case FEEDING, UPGRADING -> layout.feeder(plot).clone().add(0, 0, -1.2);
            case STORAGE -> layout.storage(plot).clone().add(0, 0, 1.2);
            // A plot without a machine slot 0 sends the bot to the feeder.
            case MACHINE -> layout.machine(plot, 0).orElse(layout.feeder(plot));
            case MARKET -> layout.market().clone().add(1.5, 0, 0);
            case IDLE -> arena.plotSpawn(plot);
        };
    }

    /** Strips every rendered visual. */
    public void clear() {

        // Wander states and egg spots go too, so after a clear, animals restart their walk and
        // eggs are placed anew.
        walks.clear();

        spots.clear();

        animals.values().forEach(Entity::remove);

        animals.clear();

        products.values().forEach(list -> list.forEach(Entity::remove));

        products.clear();

        feeders.values().forEach(StationView::remove);

        feeders.clear();

        storages.values().forEach(StationView::remove);

        storages.clear();

        machines.values().forEach(StationView::remove);

        machines.clear();

        botEntities.values().forEach(Entity::remove);

        botEntities.clear();

        botLabels.values().forEach(Entity::remove);

        botLabels.clear();

        botTargets.clear();

        routes.clear();

        // The market is nulled so the next sync builds a new stall rather than rebuilding an old
        // view.
        if (market != null) {

            market.remove();

            market = null;
        }
    }

    // ---------------------------------------------------------------
    // Producers
    // ---------------------------------------------------------------

    private void ensureAnimal(int plot, Animal animal) {

        // Runs on every sync; a live animal entity returns immediately.
        Entity current = animals.get(animal.id());

        if (current != null && current.isValid()) return;

        Location at = layout.animal(plot, animal.slot());

        // Unloaded pens are retried on a later sync; any stale entry stays in the map until then.
        if (!isLoaded(at)) return;

        if (current != null) {

            current.remove();

            recreated++;
        }
        // Headings follow the pen slot, not the wander, so a respawn keeps facing the way it was.
        at.setYaw(animal.slot() * 137 % 360);

        // The integration may supply the entity for this animal's key; otherwise a vanilla chicken
        // is spawned.
        Entity body = integrations.spawnAnimal(
                        animal.def().key(),
                        at)
                .orElseGet(() -> world.spawn(at, Chicken.class));

        if (body instanceof Chicken chicken) chicken.setAdult();

        // Mob awareness is turned off so the entity does not move by its own AI; movement comes
        // only from animate().
        if (body instanceof Mob mob) mob.setAware(false);

        body.setInvulnerable(true);

        body.setSilent(true);

        tags.tag(body, match.id(), "animal", Long.toString(animal.id().value()));

        // The model is applied after the tag, whichever kind of entity was spawned.
        integrations.applyModel(animal.def().key(), body);

        animals.put(animal.id(), body);
    }

    private void ensureProduct(int plot, int sourceSlot, Collectible item) {

        // An egg is whole only when every one of its entities is valid; one invalid piece rebuilds
        // all of them.
        List<Entity> current = products.get(item.id());

        if (current != null && current.stream().allMatch(Entity::isValid)) return;

        // Once laid, an egg keeps its spot: a respawn puts it back where it was seen,
        // not where the hen happens to be by then.
        Location at = spots.get(item.id());

        // A first placement uses the hen's live entity when there is one, otherwise the
        // slot-derived position. In both cases the egg's id value is passed to the layout.
        if (at == null) {

            Entity hen = animals.get(item.source());

            at = hen != null && hen.isValid()
                    ? layout.productBeside(plot, hen.getLocation(), item.id().value())
                    : layout.product(plot, sourceSlot, item.id().value());
        }
        // Nothing is recorded when the chunk is unloaded, so a never-seen egg picks its position
        // again next time.
        if (!isLoaded(at)) return;

        // True only when the egg has not been seen before; the pop plays exactly once.
        boolean fresh = current == null;

        if (current != null) {

            current.forEach(Entity::remove);

            recreated++;
        }
        String ref = Long.toString(item.id().value());

        List<Entity> spawned = new java.util.ArrayList<>(2);
        if (displayEntities && integrations.droppedItems()) {

            ItemStack stack = integrations.item(item.product().value(), Material.EGG);

            spawned.add(dropped(at, stack, "product", ref));

            // A dropped item is made invulnerable (see dropped()), so the hitbox is what the player strikes.
            Interaction hitbox = world.spawn(at, Interaction.class);

            hitbox.setInteractionWidth(EGG_HITBOX);

            hitbox.setInteractionHeight(EGG_HITBOX);

            hitbox.setResponsive(true);

            tags.tag(hitbox, match.id(), "product", ref);

            spawned.add(hitbox);
        } else if (displayEntities) {

            // The display is lifted 0.225 blocks so it sits visually above the hitbox base.
            ItemDisplay display = world.spawn(at.clone().add(0, 0.225f, 0), ItemDisplay.class);

            display.setItemStack(integrations.item(item.product().value(), Material.EGG));
            // A fresh egg starts shrunk and the animation eases it to its real size; one that has
            // merely been re-established is simply its final size again. The hitbox below keeps its
            // full size throughout, so an animation can never leave the egg impossible to collect.
            float initial = fresh ? EGG_START_SCALE : EGG_SCALE;
            display.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0), new AxisAngle4f(),
                    new Vector3f(initial, initial, initial), new AxisAngle4f()));
            display.setBillboard(Display.Billboard.VERTICAL);

            tags.tag(display, match.id(), "product", ref);

            spawned.add(display);

            // The pop animation grows the display to EGG_SCALE; re-established eggs skip it.
            if (fresh) animations.enqueue(AnimationQueue.popBounce(display, EGG_SCALE));

            Interaction hitbox = world.spawn(at, Interaction.class);

            hitbox.setInteractionWidth(EGG_HITBOX);

            hitbox.setInteractionHeight(EGG_HITBOX);

            hitbox.setResponsive(true);

            tags.tag(hitbox, match.id(), "product", ref);

            spawned.add(hitbox);
        } else {

            ArmorStand standIn = world.spawn(at, ArmorStand.class);

            tags.tag(standIn, match.id(), "product", ref);

            spawned.add(standIn);
        }
        // An egg seen for the first time has just been laid; one that was re-established has not,
        // and must not cheer again.
        if (fresh) Effects.eggSpawned(animations, at);

        // The spot and the entity list are written together, so removeProduct always finds both or
        // neither.
        spots.put(item.id(), at);

        products.put(item.id(), spawned);
    }

    private void removeProduct(CollectibleId id) {

        // The spot is dropped first; event handlers that need the spot read it before calling
        // this.
        spots.remove(id);

        List<Entity> entities = products.remove(id);

        // Tolerates ids that were never rendered.
        if (entities != null) entities.forEach(Entity::remove);
    }

    // ---------------------------------------------------------------
    // Feeder + meter
    private void ensureFeeder(int plot, PlayerId owner, Feeder feeder) {

        // Reuses the current view when it is whole; otherwise a full rebuild, or null when the
        // chunk is unloaded.
        StationView view = ensureStation(feeders.get(owner),
                layout.feeder(plot), integrations.item("feeder", Material.COMPOSTER),
                "feeder", "feeder", owner.value().toString());

        // On null the old entry, if any, stays in the map for the next attempt.
        if (view == null) return;

        feeders.put(owner, view);

        // Runs on every sync; setLabelIfChanged keeps this cheap when nothing changed.
        labelFeeder(owner, feeder.units(), feeder.capacity());
    }

    private void ensureStorage(int plot, PlayerId owner) {

        StationView view = ensureStation(storages.get(owner),
                layout.storage(plot), integrations.item("storage", Material.BARREL),
                "storage", "storage", owner.value().toString());

        if (view == null) return;

        storages.put(owner, view);

        // Storage contents come from the inventory's STORAGE container, read fresh on every sync.
        var storage = match.inventory()
                .container(owner, studio.welmeren.farmrush.core.inventory.ContainerKind.STORAGE);

        // The key includes Messages.generation(), so a change there alone re-renders the label. A
        // full store, with free() equal to 0, switches to the storage-full text.
        setLabelIfChanged(view,
                studio.welmeren.farmrush.paper.presentation.Messages.generation()
                        + "|s|" + storage.used() + "|" + storage.capacity(),
                () -> studio.welmeren.farmrush.paper.presentation.Messages.text(
                        storage.free() == 0 ? "label.storage-full" : "label.storage",
                        "used", storage.used(), "capacity", storage.capacity()));
    }

    private void ensureMachine(int plot, Machine machine) {

        // A slot outside the layout yields no location, and the machine is then not drawn.
        var at = layout.machine(plot, machine.slot());

        if (at.isEmpty()) return;

        // The model or icon is chosen by the machine definition's key, with a smoker block as the
        // fallback item.
        StationView view = ensureStation(machines.get(machine.id()),
                at.get(), integrations.item(machine.def().key(), Material.SMOKER),
                machine.def().key(), "machine", Long.toString(machine.id().value()));

        if (view == null) return;

        machines.put(machine.id(), view);

        labelMachine(view, machine);
    }

    /** Renders a machine's life cycle and input window, not a binary on/off marker alone. */
    private void labelMachine(StationView view, Machine machine) {

        // The machine owner's farm clock supplies now; an owner who is no longer a participant
        // reads as 0.
        long now = match.participant(machine.owner())
                .map(p -> p.farmClock().nowMillis())
                .orElse(0L);

        boolean working = machine.state() == studio.welmeren.farmrush.core.production.ProducerState.PROCESSING;

        // Rounds up to whole seconds: 1500 ms left shows 2, and an overdue cycle clamps to 0. Idle
        // machines always show 0.
        long seconds = working
                ? Math.max(0, (machine.cycleEndsAtMillis() - now + 999) / 1000)
                : 0L;

        // Including the seconds makes the key change once a second while working, so the countdown
        // redraws at that rate and not more often.
        String stateKey = studio.welmeren.farmrush.paper.presentation.Messages.generation()
                + "|m|" + machine.state() + "|" + machine.input() + "|"
                + machine.output() + "|" + seconds;

        setLabelIfChanged(view, stateKey, () -> {

            // Priority: working, then blocked, then ready when any output is waiting, else idle.
            String key = working ? "label.machine-working"
                    : machine.state() == studio.welmeren.farmrush.core.production.ProducerState.BLOCKED
                    ? "label.machine-blocked"
                    : machine.output() > 0 ? "label.machine-ready" : "label.machine-idle";

            return studio.welmeren.farmrush.paper.presentation.Messages.text(key,
                    "name", studio.welmeren.farmrush.paper.presentation.Messages.machine(machine.def().key()),
                    "input", studio.welmeren.farmrush.paper.presentation.Messages.product(machine.def().input().value()),
                    "output", studio.welmeren.farmrush.paper.presentation.Messages.product(machine.def().output().value()),
                    "loaded", machine.input(), "load-capacity", machine.def().inputCapacity(),
                    "ready", machine.output(), "ready-capacity", machine.def().outputCapacity(),
                    "seconds", seconds);
        });
    }

    private void ensureMarket() {

        // The market has no owner, so the fixed string "market" serves as its tag reference.
        StationView view = ensureStation(market,
                layout.market(), integrations.item("market", Material.EMERALD_BLOCK),
                "market", "market", "market");

        if (view == null) return;

        market = view;

        labelMarket(view);
    }

    /** The stall shows whatever needs doing now: the timed contract, else the active event, else orders. */
    private void labelMarket(StationView view) {

        // One generation value is read and used in every key below, so all branches re-render
        // together when it changes.
        int gen = studio.welmeren.farmrush.paper.presentation.Messages.generation();

        if (match.state() == MatchState.RUNNING) {

            Optional<studio.welmeren.farmrush.core.contract.Contract> global =
                    match.contracts().global();

            if (global.isPresent()) {

                var contract = global.get();

                // Contract time is measured against the match's running time, not a participant's
                // farm clock, and rounds up to whole seconds as elsewhere.
                long seconds = Math.max(0, (contract.expiresAtMillis()
                        - match.runningMillis() + 999) / 1000);

                setLabelIfChanged(view,
                        gen + "|mg|" + contract.id().value() + "|" + seconds,
                        () -> studio.welmeren.farmrush.paper.presentation.Messages.text("label.market-global",
                                "amount", contract.def().amount(),
                                "product", studio.welmeren.farmrush.paper.presentation.Messages
                                        .plainProduct(contract.def().product().value()),
                                "seconds", seconds));

                return;
            }

            // Reached only when no global contract is active; the event is looked up at the
            // current running time.
            var event = match.timeline().eventAt(match.runningMillis());

            if (event.isPresent()) {

                long seconds = Math.max(0, (event.get().endsAtMillis()
                        - match.runningMillis() + 999) / 1000);

                setLabelIfChanged(view,
                        gen + "|me|" + event.get().def().key() + "|" + seconds,
                        () -> studio.welmeren.farmrush.paper.presentation.Messages.text("label.market-event",
                                "event", studio.welmeren.farmrush.paper.presentation.Messages
                                        .event(event.get().def().key()),
                                "seconds", seconds));

                return;
            }
        }
        // Outside RUNNING, or with neither a contract nor an event, the stall shows a static text
        // that depends only on whether the catalog defines contracts.
        boolean hasContracts = match.catalog().contracts()
                != studio.welmeren.farmrush.core.catalog.ContractRules.NONE;

        setLabelIfChanged(view, gen + "|m|" + hasContracts,
                () -> studio.welmeren.farmrush.paper.presentation.Messages.text(hasContracts
                        ? "label.market-orders" : "label.market"));
    }

    /**
     * The one place a station entity is established. A station with any piece missing is removed and built again as a
     * whole.
     */
    private StationView ensureStation(StationView current, Location at, ItemStack icon,
                                      String station, String kind, String ref) {

        // A new view starts with no labelState, so the caller's setLabelIfChanged always renders
        // into a rebuilt station.
        if (current != null && current.isValid()) return current;

        // Returns null rather than the stale view, so callers leave the map unchanged and retry
        // later.
        if (!isLoaded(at)) return null;

        if (current != null) {

            current.remove();

            recreated++;
        }
        if (!displayEntities) {

            ArmorStand standIn = world.spawn(at, ArmorStand.class);

            tags.tag(standIn, match.id(), kind, ref);

            return new StationView(List.of(standIn), standIn);
        }
        // The mesh: a station model when the integration has one, otherwise the icon as a dropped
        // item or an item display.
        Entity body = stationModel(at, station, kind, ref);

        // The icon is used only when no station model was applied. The dropped item floats 1.0
        // block up and the display 0.5 block up.
        if (body == null) {

            if (integrations.droppedItems()) {

                body = dropped(at.clone().add(0, 1.0, 0), icon, kind, ref);
            } else {

                ItemDisplay display = world.spawn(
                        at.clone().add(0, 0.5, 0), ItemDisplay.class);

                display.setItemStack(icon);

                tags.tag(display, match.id(), kind, ref);

                body = display;
            }
        }
        // The label is what the station IS: the feeder's container, the storage's count, the market's
        // contract.
        TextDisplay label = world.spawn(at.clone().add(0, 1.4, 0), TextDisplay.class);

        // CENTER billboarding turns the label to face each viewer.
        label.setBillboard(Display.Billboard.CENTER);

        tags.tag(label, match.id(), kind, ref);
        // A station the player walks up to needs a hitbox of its own.
        Interaction hitbox = world.spawn(at, Interaction.class);

        hitbox.setInteractionWidth(STATION_HITBOX);

        hitbox.setInteractionHeight(STATION_HITBOX);

        hitbox.setResponsive(true);

        tags.tag(hitbox, match.id(), kind, ref);

        // The list order only matters for counting and removal; all three pieces share the same
        // kind and ref tags.
        return new StationView(List.of(body, label, hitbox), label);
    }

    /** Width and height of a station's interaction hitbox. */
    private static final float STATION_HITBOX = 1.1f;

    /** The structure model standing in for {@code station}, or null when there must be a visible stand-in. */
    private Entity stationModel(Location at, String station, String kind, String ref) {

        // With no model for this station, null asks the caller to spawn the icon instead.
        if (!integrations.hasStationModel(station)) return null;
        // The model is the visual, so the anchor carries no geometry: a marker, invisible, cannot be
        // walked into. The hitbox is what the player strikes.
        ArmorStand base = world.spawn(at, ArmorStand.class);

        base.setVisible(false);

        base.setGravity(false);

        base.setMarker(true);

        base.setInvulnerable(true);

        tags.tag(base, match.id(), kind, ref);

        // The base is kept only when the model actually attached; otherwise it is removed so no
        // invisible marker is left behind.
        if (integrations.applyStationModel(station, base)) return base;

        base.remove();

        return null;
    }

    private void labelFeeder(PlayerId owner, int units, int capacity) {

        // Event updates that arrive before the feeder is first spawned are ignored; the next sync
        // labels it.
        StationView view = feeders.get(owner);

        if (view == null) return;
        // With the feeder empty, animals may still be eating food they have already paid for.
        long paid = units > 0 ? 0 : paidMillis(owner);
        int gen = studio.welmeren.farmrush.paper.presentation.Messages.generation();

        if (units <= 0 && paid <= 0) {

            setLabelIfChanged(view, gen + "|fe|" + units + "|" + capacity,
                    () -> studio.welmeren.farmrush.paper.presentation.Messages.text("label.feeder-empty",
                            "units", units, "capacity", capacity));

            // outOfFood fires only while RUNNING. Outside RUNNING the short-circuit also skips
            // adding to starved, so an owner already starved when the match starts still gets one
            // call once it runs.
            if (match.state() == MatchState.RUNNING && starved.add(owner)) outOfFood.accept(owner);

            return;
        }
        // Any food, stocked or paid, ends the starved episode, so the next empty spell notifies
        // again.
        starved.remove(owner);

        // Rounds up: 4001 ms of paid food shows 5 seconds.
        long paidSeconds = (paid + 999) / 1000;

        setLabelIfChanged(view, gen + "|f|" + units + "|" + capacity + "|" + paidSeconds,
                () -> studio.welmeren.farmrush.paper.presentation.Messages.text(
                        units > 0 ? "label.feeder" : "label.feeder-eating",
                        "units", units, "capacity", capacity, "seconds", paidSeconds));
    }

    /** Re-renders a label only when what it shows changed. */
    private static void setLabelIfChanged(StationView view, String stateKey,
                                          java.util.function.Supplier<Component> render) {

        // Compares the cheap key first; the supplier is called only when the key differs.
        if (stateKey.equals(view.labelState)) return;

        view.labelState = stateKey;

        setLabel(view, render.get());
    }

    /** The longest stretch of food time any of the owner's animals has already paid for. */
    private long paidMillis(PlayerId owner) {

        // Reads the owner's farm clock; an unknown owner gives 0.
        long now = match.participants().stream()
                .filter(p -> p.id().equals(owner)).findFirst()
                .map(p -> p.farmClock().nowMillis()).orElse(0L);

        long max = 0;

        for (Animal animal : match.production().animals(owner)) {

            long cycle = animal.def().produceIntervalMillis();

            // Only whole produce cycles count. For example, a bank of 7500 ms with a 3000 ms cycle
            // gives 6000.
            long paid = animal.feedBankMillis() / cycle * cycle;

            // A producing animal also adds what is left of its current cycle; 1200 ms left raises
            // 6000 to 7200.
            if (animal.state() == studio.welmeren.farmrush.core.production.ProducerState.PRODUCING)
                paid += Math.max(0, animal.cycleEndsAtMillis() - now);

            max = Math.max(max, paid);
        }
        // The maximum over all animals, or 0 when the owner has none.
        return max;
    }

    private static void setLabel(StationView view, Component text) {

        // A second guard: an equal component is not pushed again even under a new key.
        if (text.equals(view.text)) return;

        view.text = text;

        if (view.label instanceof TextDisplay display) {

            display.text(text);
        } else {

            view.label.customName(text);

            view.label.setCustomNameVisible(true);
        }
    }

    /**
     * A dropped item the player can see but neither grabs nor disturbs: it has no velocity or gravity, cannot be picked up,
     * never despawns and cannot be damaged.
     */
    private Item dropped(Location at, ItemStack stack, String kind, String ref) {

        Item item = world.dropItem(at, stack);

        // The velocity is zeroed because a dropped item entity starts with a small random motion.
        item.setVelocity(new Vector());

        item.setGravity(false);

        item.setPickupDelay(Short.MAX_VALUE);

        item.setCanMobPickup(false);

        item.setUnlimitedLifetime(true);

        item.setInvulnerable(true);

        tags.tag(item, match.id(), kind, ref);

        return item;
    }

    private boolean isLoaded(Location at) {

        // Shifting by 4 gives the chunk coordinate and floors negatives correctly: x = -1 maps to
        // chunk -1, and x = 17 to chunk 1.
        return world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4);
    }
}
