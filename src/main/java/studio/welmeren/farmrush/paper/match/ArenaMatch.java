/*
 * Holds the whole state of one live match, shared by reference with the classes in this package
 * that read and change its package-private fields directly. The constructor derives the player
 * bounds, creates one context and builds the match system, farm system and actions on it. It wires
 * the renderer to method references on this object, so plot and bot lookups always read the
 * current maps. MatchRecorder owns the recording fields: startedAt, flushedSequence,
 * secondsSinceFlush and recorded. Bots join through addBot and are told apart from real players
 * only by membership in the bots map.
 */
package studio.welmeren.farmrush.paper.match;

import java.util.Optional;
import java.util.UUID;

import studio.welmeren.farmrush.core.application.FarmActions;
import studio.welmeren.farmrush.core.bot.BotActivity;
import studio.welmeren.farmrush.core.bot.BotDifficulty;
import studio.welmeren.farmrush.core.bot.FarmBot;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.GameLogger;
import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.TimeSource;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.match.MatchRules;
import studio.welmeren.farmrush.core.settings.GameSettings;
import studio.welmeren.farmrush.core.system.FarmSystem;
import studio.welmeren.farmrush.core.system.MatchSystem;
import studio.welmeren.farmrush.paper.arena.Arena;
import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.presentation.AnimationQueue;
import studio.welmeren.farmrush.paper.presentation.MatchHud;
import studio.welmeren.farmrush.paper.render.EntityTags;
import studio.welmeren.farmrush.paper.render.FarmRenderer;

/** Everything one live match owns: the context, the farming side of its rules and its presentation. */
final class ArenaMatch {
    final Arena arena;
    final MatchContext context;
    final MatchSystem system;
    final FarmSystem farms;
    final FarmActions actions;

    /** One farm bot: its id, its display name and the brain that plays it. */
    static final class BotEntry {
        final PlayerId id;
        final String name;
        final FarmBot brain;
        /**
         * Starts IDLE and is changed in place; the renderer reads it live through botActivity.
         */
        BotActivity activity = BotActivity.IDLE;

        BotEntry(PlayerId id, String name, FarmBot brain) {
            this.id = id;
            this.name = name;
            this.brain = brain;
        }
    }

    final AnimationQueue animations = new AnimationQueue();
    final FarmRenderer renderer;
    final MatchHud hud = new MatchHud();
    /** The bots playing this match, by id. */
    final java.util.Map<PlayerId, BotEntry> bots = new java.util.LinkedHashMap<>();
    /** Whether a mode was pinned for this match. */
    final boolean explicitMode;
    /** Contracts that already showed each player the READY notice, so it fires once per contract. */
    final java.util.Map<UUID, java.util.Set<ContractId>> notifiedReady = new java.util.HashMap<>();
    /** Last whole second a countdown number was shown. */
    long lastCountdownSecond = -1L;
    int beaconSeconds;
    /** When the match started; 0 until then. */
    long startedAt;
    /** Movements up to this sequence are already written, so the next flush starts after it. */
    volatile long flushedSequence;
    /** Seconds since the last periodic flush. */
    int secondsSinceFlush;
    /** Whether the final result has been recorded. */
    boolean recorded;

    /**
     * Each player's plot index, in the order plots were given out; plotOf turns a missing entry
     * into an empty Optional.
     */
    final java.util.Map<PlayerId, Integer> plots = new java.util.LinkedHashMap<>();
    /**
     * Keyed by the raw UUID, not by PlayerId like the plot and bot maps.
     */
    final java.util.Map<UUID, PlayerSnapshot> snapshots = new java.util.LinkedHashMap<>();

    ArenaMatch(Arena arena, GameSettings settings, TimeSource time, GameLogger logger, EntityTags tags,
               java.util.function.Consumer<PlayerId> outOfFood, Integrations integrations) {
        // With no mode, explicitMode stays false and the player maximum is capped by the arena's
        // plots.
        this(arena, settings, time, logger, tags, outOfFood, integrations, null);
    }

    ArenaMatch(Arena arena, GameSettings settings, TimeSource time, GameLogger logger, EntityTags tags,
               java.util.function.Consumer<PlayerId> outOfFood, Integrations integrations, MatchMode mode) {
        this.arena = arena;
        // A pinned mode fixes both player bounds to its target; otherwise the maximum is capped by
        // the arena's plots.
        this.explicitMode = mode != null;
        // For example, a settings maximum of 8 in an arena with 6 plots gives a maximum of 6,
        // while a pinned mode targeting 4 players sets both bounds to 4.
        MatchRules rules = mode != null
                ? settings.rules().withPlayers(mode.targetPlayers(), mode.targetPlayers())
                : settings.rules().withMaxPlayers(Math.min(settings.rules().maxPlayers(), arena.plots()));
        // Every match gets a fresh random id, even when it is built for the same arena again.
        this.context = new MatchContext(MatchId.random(), rules, settings.catalog(), time, logger);
        // The mode is set only when one is pinned; otherwise the context keeps its own.
        if (mode != null) {
            context.setMode(mode);
        }
        // All three share this one context, so a change made through any of them is seen by the
        // others.
        this.system = new MatchSystem(context);
        this.farms = new FarmSystem(context);
        this.actions = new FarmActions(context);
        // Method references are passed instead of copies, so bots added later through addBot are
        // rendered by name and activity.
        this.renderer = new FarmRenderer(tags, arena, context, this::plotOf, outOfFood, integrations, animations,
                this::botName, this::botActivity);
    }

    Optional<Integer> plotOf(PlayerId player) {
        return Optional.ofNullable(plots.get(player));
    }

    /**
     * MatchRecorder uses this to keep bots out of recorded results and stats refreshes.
     */
    boolean isBot(PlayerId player) {
        return bots.containsKey(player);
    }

    /** The bot's name, or empty for real players. */
    Optional<String> botName(PlayerId player) {
        BotEntry entry = bots.get(player);
        return entry == null ? Optional.empty() : Optional.of(entry.name);
    }

    /** What this bot is doing right now; {@link BotActivity#IDLE} for real players. */
    BotActivity botActivity(PlayerId player) {
        BotEntry entry = bots.get(player);
        return entry == null ? BotActivity.IDLE : entry.activity;
    }

    /** Creates and registers a new bot under a random id. */
    BotEntry addBot(String name, BotDifficulty difficulty, long seed) {
        // The id is random, so two bots may share a display name without clashing in the map.
        PlayerId id = PlayerId.random();
        // The brain plays through the same actions object as real players.
        FarmBot brain = new FarmBot(context, actions, id, difficulty, seed);
        BotEntry entry = new BotEntry(id, name, brain);
        // The linked map keeps bots in the order they were added.
        bots.put(id, entry);
        return entry;
    }

    /** Machine slots usable on a plot: capped by the machines the arena has there. */
    int machineRoom(int plot) {
        // For example, a catalog allowing 4 machine slots on a plot whose arena settings list 3
        // machines gives 3.
        return Math.min(context.catalog().farm().machineSlots(), arena.settings().plot(plot).machines().size());
    }
}
