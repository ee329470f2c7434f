/*
 * Runs an in-game command wizard that builds or edits arena definitions and writes them to
 * arenas.yml. Each player holds at most one Draft, keyed by UUID: start creates it or loads it
 * from a registered arena, the step methods fill in its points, and save validates it, persists it
 * and registers it with the ArenaManager. The scenario methods skip drafts entirely; they call
 * ScenarioBuilder and then persist or re-register the result. The onUnregister callback must
 * return TRUE before any rebuild or delete goes ahead, and onRegister's result decides whether the
 * player is told the arena is live or needs a restart.
 */
package studio.welmeren.farmrush.paper.arena;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.settings.ArenaSettings;
import studio.welmeren.farmrush.core.settings.Box;
import studio.welmeren.farmrush.core.settings.PlotSettings;
import studio.welmeren.farmrush.core.settings.Point;
import studio.welmeren.farmrush.paper.presentation.Effects;
import studio.welmeren.farmrush.paper.presentation.Messages;

/**
 * In-game command wizard that builds or edits a FarmRush arena and writes it to {@code arenas.yml}.
 */
public final class ArenaSetup {

    /**
     * Ids are lowercased before this check, so only lowercase letters, digits, underscore and
     * hyphen, 1 to 32 characters, pass; for example "Farm_1" becomes "farm_1" and is accepted,
     * while "farm 1" is rejected.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,32}");

    private final Plugin plugin;
    private final ArenaManager arenas;
    /**
     * Its boolean result is reported to the player as whether the newly registered arena is live.
     */
    private final Predicate<Arena> onRegister;
    /**
     * Only a result of Boolean.TRUE lets a rebuild or delete proceed; false and null are both
     * treated as the arena still being in use.
     */
    private final Function<String, Boolean> onUnregister;

    /**
     * Per-plot working state; every point stays null until the matching editPlot field is set.
     */
    private static final class PlotDraft {
        Point spawn;
        Point pen1;
        Point pen2;
        Point feeder;
        Point storage;
        final List<Point> machines = new ArrayList<>();

        /**
         * Stays null until both pen corners are set, so status, preview and validate all treat a
         * half-set pen as missing.
         */
        Box penBox() {
            return pen1 == null || pen2 == null ? null : boxFrom(pen1, pen2);
        }
    }

    /**
     * Mutable working copy of one arena; id and world are fixed when the draft is created, and
     * every later step must happen in that world.
     */
    private static final class Draft {
        final String id;
        final String world;
        MatchMode mode;
        Point bounds1;
        Point bounds2;
        Point market;
        final List<PlotDraft> plots = new ArrayList<>();

        Draft(String id, String world) {
            this.id = id;
            this.world = world;
        }

        Box boundsBox() {
            return bounds1 == null || bounds2 == null ? null : boxFrom(bounds1, bounds2);
        }
    }

    /**
     * One draft per player; calling start again replaces any unsaved draft without a warning.
     */
    private final Map<UUID, Draft> drafts = new HashMap<>();

    public ArenaSetup(Plugin plugin, ArenaManager arenas, Predicate<Arena> onRegister,
            Function<String, Boolean> onUnregister) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.arenas = Objects.requireNonNull(arenas, "arenas");
        this.onRegister = Objects.requireNonNull(onRegister, "onRegister");
        this.onUnregister = Objects.requireNonNull(onUnregister, "onUnregister");
    }

    // ──────────────────────────── creation ────────────────────────────

    /** Starts setup; loads the existing arena if this id already exists. */
    public void start(Player player, String rawId) {
        start(player, rawId, null);
    }

    /**
     * Starts setup and optionally sets the mode up front.
     */
    public void start(Player player, String rawId, String rawMode) {
        // The raw id is normalised before validation so the stored key is always lowercase.
        String id = rawId.toLowerCase(Locale.ROOT);
        if (!VALID_ID.matcher(id).matches()) {
            player.sendMessage(Messages.chat("setup.invalid-id"));
            return;
        }
        MatchMode parsedMode = null;
        // A mode given here must parse, otherwise nothing is started; with no mode the draft
        // simply stays without one until setMode.
        if (rawMode != null) {
            Optional<MatchMode> maybe = MatchMode.parse(rawMode);
            if (maybe.isEmpty()) {
                player.sendMessage(Messages.chat("setup.invalid-mode"));
                return;
            }
            parsedMode = maybe.get();
        }
        Optional<Arena> existing = arenas.arena(id);
        Draft draft;
        // An existing arena keeps its stored world, not the player's current one, so the later
        // steps require being in that world.
        if (existing.isPresent()) {
            draft = fromExisting(existing.get().settings());
            // An explicit mode overrides the loaded one; without it the stored mode is kept.
            if (parsedMode != null) {
                draft.mode = parsedMode;
            }
            player.sendMessage(Messages.chat("setup.loaded", "arena", id, "plots", draft.plots.size()));
        } else {
            draft = new Draft(id, player.getWorld().getName());
            draft.mode = parsedMode;
            player.sendMessage(Messages.chat("setup.started", "arena", id, "world", draft.world));
        }
        if (draft.mode != null) {
            player.sendMessage(Messages.chat(
                    "setup.mode-set", "mode", draft.mode.id(), "plots", draft.mode.targetPlayers()));
        }
        // Stored last, so any rejected input above leaves an earlier draft for this player
        // untouched.
        drafts.put(player.getUniqueId(), draft);
        Effects.menuClick(player);
    }

    // ──────────────────────────── steps ────────────────────────────

    public void setMode(Player player, String rawMode) {
        Draft draft = requireDraft(player);
        if (draft == null) {
            return;
        }
        Optional<MatchMode> parsed = MatchMode.parse(rawMode);
        if (parsed.isEmpty()) {
            player.sendMessage(Messages.chat("setup.invalid-mode"));
            return;
        }
        // Changing the mode never touches existing plots; a mismatch with targetPlayers only shows
        // up in validate.
        draft.mode = parsed.get();
        player.sendMessage(Messages.chat(
                "setup.mode-set", "mode", draft.mode.id(), "plots", draft.mode.targetPlayers()));
        Effects.menuClick(player);
    }

    /** Bounds corner is a block-exact position. */
    public void setBounds(Player player, boolean first) {
        Draft draft = requireDraft(player);
        if (draft == null || !sameWorld(player, draft)) {
            return;
        }
        // Corner order does not matter, because boxFrom later takes min and max per axis, so
        // either corner can be set first.
        Point point = blockPoint(player.getLocation());
        if (first) {
            draft.bounds1 = point;
        } else {
            draft.bounds2 = point;
        }
        player.sendMessage(Messages.chat("setup.bounds-set", "corner", first ? "1" : "2", "coords", coords(point)));
        Effects.menuClick(player);
    }

    /** Market is stored at the cell center of the player's block. */
    public void setMarket(Player player) {
        Draft draft = requireDraft(player);
        if (draft == null || !sameWorld(player, draft)) {
            return;
        }
        // Market lands on the middle of the block the player stands in, using the block's floor Y.
        draft.market = centeredPoint(player.getLocation());
        player.sendMessage(Messages.chat("setup.market-set", "coords", coords(draft.market)));
        Effects.menuClick(player);
    }

    /**
     * Opens a new plot and anchors its spawn at the player's current position,
     * including yaw/pitch.
     */
    public void addPlot(Player player) {
        Draft draft = requireDraft(player);
        if (draft == null || !sameWorld(player, draft)) {
            return;
        }
        PlotDraft plot = new PlotDraft();
        // Spawn keeps the player's facing as well, unlike the other plot points, which are stored
        // with zero yaw and pitch.
        plot.spawn = exactPoint(player.getLocation());
        draft.plots.add(plot);
        player.sendMessage(Messages.chat("setup.plot-added", "number", draft.plots.size(), "coords", coords(plot.spawn)));
        Effects.menuClick(player);
    }

    /** @param field one of spawn, pen1, pen2, feeder, storage, addmachine, clearmachines */
    public void editPlot(Player player, int oneBasedIndex, String field) {
        Draft draft = requireDraft(player);
        if (draft == null || !sameWorld(player, draft)) {
            return;
        }
        // Plot numbers are one-based in the UI; with no plots yet, every index fails and the
        // message reports a total of 0.
        if (oneBasedIndex < 1 || oneBasedIndex > draft.plots.size()) {
            player.sendMessage(Messages.chat("setup.plot-missing", "number", oneBasedIndex, "total", draft.plots.size()));
            return;
        }
        // Edits go straight into the stored PlotDraft, so changes show immediately in status and
        // preview.
        PlotDraft plot = draft.plots.get(oneBasedIndex - 1);
        Location loc = player.getLocation();
        switch (field.toLowerCase(Locale.ROOT)) {
            case "spawn" -> {
                plot.spawn = exactPoint(loc);
                player.sendMessage(Messages.chat("setup.plot-field", "number", oneBasedIndex, "field", "spawn", "coords", coords(plot.spawn)));
            }
            case "pen1" -> {
                // Pen corners, like bounds corners, are whole block coordinates that boxFrom later
                // orders into a min and max box.
                plot.pen1 = blockPoint(loc);
                player.sendMessage(Messages.chat("setup.plot-field", "number", oneBasedIndex, "field", "pen1", "coords", coords(plot.pen1)));
            }
            case "pen2" -> {
                plot.pen2 = blockPoint(loc);
                player.sendMessage(Messages.chat("setup.plot-field", "number", oneBasedIndex, "field", "pen2", "coords", coords(plot.pen2)));
            }
            case "feeder" -> {
                plot.feeder = centeredPoint(loc);
                player.sendMessage(Messages.chat("setup.plot-field", "number", oneBasedIndex, "field", "feeder", "coords", coords(plot.feeder)));
            }
            case "storage" -> {
                plot.storage = centeredPoint(loc);
                player.sendMessage(Messages.chat("setup.plot-field", "number", oneBasedIndex, "field", "storage", "coords", coords(plot.storage)));
            }
            // Machines accumulate; the same block can be added twice and both entries are kept
            // until clearmachines.
            case "addmachine" -> {
                Point pt = centeredPoint(loc);
                plot.machines.add(pt);
                player.sendMessage(Messages.chat("setup.machine-added", "number", oneBasedIndex, "count", plot.machines.size(), "coords", coords(pt)));
            }
            case "clearmachines" -> {
                plot.machines.clear();
                player.sendMessage(Messages.chat("setup.machines-cleared", "number", oneBasedIndex));
            }
            default -> {
                player.sendMessage(Messages.chat("setup.plot-usage"));
                // Returns before the click effect, so an unknown field produces only the usage
                // message.
                return;
            }
        }
        Effects.menuClick(player);
    }

    /**
     * Status needs no world check, so it works from anywhere as long as a draft exists.
     */
    public void status(Player player) {
        Draft draft = requireDraft(player);
        if (draft == null) {
            return;
        }
        player.sendMessage(Messages.chat("setup.status-title", "arena", draft.id, "world", draft.world));
        // A ✔ or ✘ marker per field mirrors the same null checks that validate uses, but it shows
        // no bounds errors.
        player.sendMessage(Messages.line("mode", draft.mode != null
                ? "✔ " + draft.mode.id() + " (" + draft.mode.targetPlayers() + " plots)" : "✘"));
        player.sendMessage(Messages.line("bounds", draft.boundsBox() != null ? "✔ " + boxText(draft.boundsBox()) : "✘"));
        player.sendMessage(Messages.line("market", draft.market != null ? "✔ " + coords(draft.market) : "✘"));
        player.sendMessage(Messages.line("plots", Integer.toString(draft.plots.size())));
        for (int i = 0; i < draft.plots.size(); i++) {
            PlotDraft p = draft.plots.get(i);
            String summary = (p.spawn != null ? "✔" : "✘") + " spawn · "
                    + (p.penBox() != null ? "✔" : "✘") + " pen · "
                    + (p.feeder != null ? "✔" : "✘") + " feeder · "
                    + (p.storage != null ? "✔" : "✘") + " storage · "
                    + p.machines.size() + " machines";
            player.sendMessage(Messages.line("  #" + (i + 1), summary));
        }
    }

    /** Marks the draft's points and boxes in the world with particles. */
    public void preview(Player player) {
        Draft draft = requireDraft(player);
        if (draft == null || !sameWorld(player, draft)) {
            return;
        }
        World world = player.getWorld();
        if (draft.boundsBox() != null) {
            markBox(player, world, draft.boundsBox(), Particle.END_ROD);
        }
        if (draft.market != null) {
            markPoint(player, world, draft.market, Particle.WAX_ON);
        }
        for (PlotDraft p : draft.plots) {
            if (p.spawn != null) {
                markPoint(player, world, p.spawn, Particle.END_ROD);
            }
            if (p.penBox() != null) {
                markBox(player, world, p.penBox(), Particle.COMPOSTER);
            }
            if (p.feeder != null) {
                markPoint(player, world, p.feeder, Particle.COMPOSTER);
            }
            if (p.storage != null) {
                markPoint(player, world, p.storage, Particle.WAX_ON);
            }
            for (Point m : p.machines) {
                markPoint(player, world, m, Particle.FLAME);
            }
        }
        player.sendMessage(Messages.chat("setup.preview", "arena", draft.id));
    }

    /** Validates the draft, writes {@code arenas.yml} and registers the arena live if its world is loaded. */
    public void save(Player player) {
        Draft draft = requireDraft(player);
        if (draft == null) {
            return;
        }
        // All problems are collected and listed at once; on any error nothing is written and the
        // draft stays so the player can fix it.
        List<String> errors = validate(draft);
        if (!errors.isEmpty()) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.incomplete"));
            errors.forEach(err -> player.sendMessage(Messages.line("✘", err)));
            return;
        }
        List<PlotSettings> plots = new ArrayList<>();
        for (PlotDraft p : draft.plots) {
            plots.add(new PlotSettings(p.spawn, p.penBox(), p.feeder, p.storage, p.machines));
        }
        // Saved arenas are always written with enabled set to true, regardless of what the loaded
        // arena had.
        ArenaSettings settings = new ArenaSettings(
                draft.id, true, draft.world, draft.boundsBox(), plots, draft.market, draft.mode);
        // The file is written before any in-memory registration, so a write failure leaves both
        // the manager and the draft unchanged.
        try {
            persist(settings);
        } catch (IOException e) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.save-failed", "reason", e.getMessage()));
            return;
        }
        // When the world is not loaded, only the file is updated and the player is told the arena
        // applies after a restart.
        World world = plugin.getServer().getWorld(draft.world);
        boolean live = false;
        if (world != null) {
            Arena arena = new Arena(settings, world);
            arenas.register(arena);
            live = onRegister.test(arena);
        }
        // The draft is dropped only once the write succeeded.
        drafts.remove(player.getUniqueId());
        Effects.stageReached(player);
        player.sendMessage(Messages.chat(live ? "setup.saved-live" : "setup.saved-restart",
                "arena", settings.id(), "plots", settings.plots()));
    }

    // ─────────────────────── automatic scenario builds ───────────────────────

    /**
     * Builds a complete scenario ({@link ScenarioBuilder}) around the player's current position,
     * writes it to {@code arenas.yml} and registers it live. Without {@code confirmed} only a
     * confirmation prompt with the affected area is shown.
     *
     * @param rawId the target arena id (new or existing)
     */
    public void buildScenario(Player player, String rawMode, String rawId, boolean confirmed) {
        Optional<MatchMode> mode = MatchMode.parse(rawMode);
        if (mode.isEmpty()) {
            player.sendMessage(Messages.chat("setup.invalid-mode"));
            return;
        }
        String id = rawId.toLowerCase(Locale.ROOT);
        if (!VALID_ID.matcher(id).matches()) {
            player.sendMessage(Messages.chat("setup.invalid-id"));
            return;
        }
        // Anchor = column of the playing surface directly below the player.
        Location at = player.getLocation();
        // The anchor sits one block below the player's feet; standing at block Y 65 gives a ground
        // Y of 64.
        int groundY = at.getBlockY() - 1;
        // Area is used only to show the affected region in the confirmation message; the build
        // call below takes the raw anchor again.
        Box area = ScenarioBuilder.area(mode.get(), at.getBlockX(), groundY, at.getBlockZ());
        // Unconfirmed calls only report the region and change nothing.
        if (!confirmed) {
            player.sendMessage(Messages.chat("scenario.confirm",
                    "mode", mode.get().id(), "arena", id,
                    "width", area.maxX() - area.minX() + 1,
                    "depth", area.maxZ() - area.minZ() + 1,
                    "coords", boxText(area)));
            return;
        }
        // Refuse the rebuild while the arena id is still in use.
        if (!Boolean.TRUE.equals(onUnregister.apply(id))) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.delete-busy", "arena", id));
            return;
        }
        ArenaSettings settings = ScenarioBuilder.build(
                player.getWorld(), at.getBlockX(), groundY, at.getBlockZ(), mode.get(), id);
        // Persisting happens after build has returned its settings; if the write fails, the
        // manager entry is left as it was.
        try {
            persist(settings);
        } catch (IOException e) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.save-failed", "reason", e.getMessage()));
            return;
        }
        // Any old manager entry for the id is removed before the new Arena, bound to the player's
        // current world, is registered.
        arenas.unregister(id);
        Arena arena = new Arena(settings, player.getWorld());
        arenas.register(arena);
        boolean live = onRegister.test(arena);
        Effects.stageReached(player);
        player.sendMessage(Messages.chat(live ? "scenario.built" : "scenario.built-restart",
                "mode", mode.get().id(), "arena", id));
    }

    /**
     * Rebuilds registered arenas that have a mode with the matching {@link ScenarioBuilder}
     * scenario, in place at their market position. {@code target} is an arena id or {@code all}.
     * Without {@code confirmed} only the affected arenas are listed.
     */
    public void buildConfigured(CommandSender sender, String target, boolean confirmed) {
        List<Arena> targets = new ArrayList<>();
        for (Arena arena : arenas.arenas()) {
            // "all" matches every arena; otherwise the id is compared case-insensitively, and
            // arenas without a mode are always skipped.
            if (!"all".equalsIgnoreCase(target) && !arena.id().equalsIgnoreCase(target)) {
                continue;
            }
            if (arena.mode() == null) {
                continue;
            }
            targets.add(arena);
        }
        // No matching arena with a mode is reported the same way as an unknown arena id.
        if (targets.isEmpty()) {
            sender.sendMessage(Messages.chat("join.unknown-arena", "arena", target));
            return;
        }
        if (!confirmed) {
            sender.sendMessage(Messages.chat("scenario.build-confirm",
                    "count", targets.size(),
                    "arenas", targets.stream().map(Arena::id).toList().toString()));
            return;
        }
        int built = 0;
        for (Arena arena : targets) {
            // Skip arenas that are still in use.
            if (!Boolean.TRUE.equals(onUnregister.apply(arena.id()))) {
                sender.sendMessage(Messages.chat("setup.delete-busy", "arena", arena.id()));
                continue;
            }
            // The market point is the anchor here, so an arena with no stored market would have
            // nothing to build around.
            Point market = arena.settings().market();
            // Anchor = column of the playing surface below the market position.
            ScenarioBuilder.build(arena.world(),
                    (int) Math.floor(market.x()),
                    (int) Math.floor(market.y()) - 1,
                    (int) Math.floor(market.z()),
                    arena.mode(), arena.id());
            // Re-register the arena after rebuilding.
            onRegister.test(arena);
            // Counts every arena that passed the unregister check, whether or not onRegister
            // reports it as live.
            built++;
        }
        sender.sendMessage(Messages.chat("scenario.build-done", "count", built));
    }

    public void delete(Player player, String rawId) {
        String id = rawId.toLowerCase(Locale.ROOT);
        // Checked as in start, so a dot cannot reach into another arena's section.
        if (!VALID_ID.matcher(id).matches()) {
            player.sendMessage(Messages.chat("setup.invalid-id"));
            return;
        }
        // Existence is checked against the file, not the manager, so an arena that is only
        // registered in memory is reported as unknown.
        File file = new File(plugin.getDataFolder(), "arenas.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (!yaml.contains("arenas." + id)) {
            player.sendMessage(Messages.chat("join.unknown-arena", "arena", id));
            return;
        }
        // Refuse to delete while the arena is still in use.
        if (!Boolean.TRUE.equals(onUnregister.apply(id))) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.delete-busy", "arena", id));
            return;
        }
        // The manager entry is dropped before the file is written, so a failed save still leaves
        // the arena unregistered in memory.
        arenas.unregister(id);
        // Setting the path to null removes the whole arena section from the loaded YAML.
        yaml.set("arenas." + id, null);
        try {
            yaml.save(file);
        } catch (IOException e) {
            Effects.error(player);
            player.sendMessage(Messages.chat("setup.save-failed", "reason", e.getMessage()));
            return;
        }
        player.sendMessage(Messages.chat("setup.deleted", "arena", id));
    }

    public void cancel(Player player) {
        // Discards the draft without writing anything; the player is told whether there was one to
        // discard.
        if (drafts.remove(player.getUniqueId()) != null) {
            player.sendMessage(Messages.chat("setup.cancelled"));
        } else {
            player.sendMessage(Messages.chat("setup.no-draft"));
        }
    }

    /**
     * Removes silently, and does nothing when there is no draft.
     */
    public void forget(UUID player) {
        drafts.remove(player);
    }

    /**
     * Reads the map directly rather than through requireDraft, so a player with no draft gets no
     * chat message.
     */
    public Optional<String> activeArena(Player player) {
        Draft draft = drafts.get(player.getUniqueId());
        return draft == null ? Optional.empty() : Optional.of(draft.id);
    }

    // ──────────────────────────── internals ────────────────────────────

    private List<String> validate(Draft draft) {
        // Checks never stop at the first problem, so one save attempt can list every missing or
        // misplaced field.
        List<String> errors = new ArrayList<>();
        if (draft.mode == null) {
            errors.add(Messages.plain("setup.err-mode"));
        }
        Box bounds = draft.boundsBox();
        if (bounds == null) {
            errors.add(Messages.plain("setup.err-bounds"));
        }
        if (draft.market == null) {
            errors.add(Messages.plain("setup.err-market"));
        } else if (bounds != null && !bounds.contains(draft.market)) {
            errors.add(Messages.plain("setup.err-market-bounds"));
        }
        // Without a mode, at least one plot is required; with a mode, at least targetPlayers plots
        // are required (for example 3 plots against a target of 4 fails), and extra plots are
        // allowed.
        int minPlots = draft.mode != null ? draft.mode.targetPlayers() : 1;
        if (draft.plots.size() < minPlots) {
            errors.add(Messages.plain("setup.err-plots", "needed", minPlots, "mode",
                    draft.mode != null ? draft.mode.id() : "?"));
        }
        for (int i = 0; i < draft.plots.size(); i++) {
            PlotDraft p = draft.plots.get(i);
            int num = i + 1;
            if (p.spawn == null) {
                errors.add(Messages.plain("setup.err-plot-missing", "number", num, "field", "spawn"));
            } else if (bounds != null && !bounds.contains(p.spawn)) {
                errors.add(Messages.plain("setup.err-plot-bounds", "number", num, "field", "spawn"));
            }
            Box pen = p.penBox();
            if (pen == null) {
                errors.add(Messages.plain("setup.err-plot-missing", "number", num, "field", "pen (pen1/pen2)"));
            } else if (bounds != null && !bounds.contains(pen)) {
                errors.add(Messages.plain("setup.err-plot-bounds", "number", num, "field", "pen"));
            }
            if (p.feeder == null) {
                errors.add(Messages.plain("setup.err-plot-missing", "number", num, "field", "feeder"));
            } else if (bounds != null && !bounds.contains(p.feeder)) {
                errors.add(Messages.plain("setup.err-plot-bounds", "number", num, "field", "feeder"));
            }
            if (p.storage == null) {
                errors.add(Messages.plain("setup.err-plot-missing", "number", num, "field", "storage"));
            } else if (bounds != null && !bounds.contains(p.storage)) {
                errors.add(Messages.plain("setup.err-plot-bounds", "number", num, "field", "storage"));
            }
            // Machines are optional, so they are only checked against the bounds, each reported by
            // its one-based position.
            for (int m = 0; m < p.machines.size(); m++) {
                if (bounds != null && !bounds.contains(p.machines.get(m))) {
                    errors.add(Messages.plain("setup.err-plot-bounds", "number", num, "field", "machine #" + (m + 1)));
                }
            }
        }
        return errors;
    }

    /**
     * Merges the arena into {@code arenas.yml} via the Bukkit config API, replacing its own section.
     */
    private void persist(ArenaSettings arena) throws IOException {
        File file = new File(plugin.getDataFolder(), "arenas.yml");
        // Loading the current file keeps every other arena's section; a missing file starts from
        // an empty configuration.
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        String base = "arenas." + arena.id();
        // Only the keys written here are overwritten; any other keys already under this arena's
        // section stay as they are.
        yaml.set(base + ".enabled", arena.enabled());
        // A null mode clears the key instead of writing a value.
        yaml.set(base + ".mode", arena.mode() != null ? arena.mode().id() : null);
        yaml.set(base + ".world", arena.world());
        yaml.set(base + ".bounds.min", boxCorner(arena.bounds().minX(), arena.bounds().minY(), arena.bounds().minZ()));
        yaml.set(base + ".bounds.max", boxCorner(arena.bounds().maxX(), arena.bounds().maxY(), arena.bounds().maxZ()));
        yaml.set(base + ".market", pointMap(arena.market(), false));
        List<Map<String, Object>> plotMaps = new ArrayList<>();
        for (int i = 0; i < arena.plots(); i++) {
            PlotSettings plot = arena.plot(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("spawn", pointMap(plot.spawn(), true));
            Map<String, Object> pen = new LinkedHashMap<>();
            pen.put("min", boxCorner(plot.pen().minX(), plot.pen().minY(), plot.pen().minZ()));
            pen.put("max", boxCorner(plot.pen().maxX(), plot.pen().maxY(), plot.pen().maxZ()));
            entry.put("pen", pen);
            entry.put("feeder", pointMap(plot.feeder(), false));
            entry.put("storage", pointMap(plot.storage(), false));
            // The machines key is left out entirely for plots without machines.
            if (!plot.machines().isEmpty()) {
                entry.put("machines", plot.machines().stream()
                        .map(m -> pointMap(m, false)).toList());
            }
            plotMaps.add(entry);
        }
        // Rewrite the entire plots list.
        yaml.set(base + ".plots", plotMaps);
        yaml.save(file);
    }

    private static Map<String, Object> boxCorner(int x, int y, int z) {
        // A LinkedHashMap keeps x, y, z in that order in the YAML output.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        return map;
    }

    /** Coordinates rounded to one decimal; yaw/pitch (rounded to whole numbers) only when
     * {@code withOrientation} is set. */
    private static Map<String, Object> pointMap(Point p, boolean withOrientation) {
        // Orientation is written only for spawns; other points are stored as position only.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("x", round1(p.x()));
        map.put("y", round1(p.y()));
        map.put("z", round1(p.z()));
        if (withOrientation) {
            map.put("yaw", Math.round(p.yaw()));
            map.put("pitch", Math.round(p.pitch()));
        }
        return map;
    }

    private static Draft fromExisting(ArenaSettings arena) {
        Draft draft = new Draft(arena.id(), arena.world());
        draft.mode = arena.mode();
        // Bounds and pen corners are rebuilt as integer points with zero orientation, so boxFrom
        // turns them back into the same boxes.
        draft.bounds1 = new Point(arena.bounds().minX(), arena.bounds().minY(), arena.bounds().minZ(), 0, 0);
        draft.bounds2 = new Point(arena.bounds().maxX(), arena.bounds().maxY(), arena.bounds().maxZ(), 0, 0);
        draft.market = arena.market();
        for (int i = 0; i < arena.plots(); i++) {
            PlotSettings plot = arena.plot(i);
            PlotDraft p = new PlotDraft();
            p.spawn = plot.spawn();
            p.pen1 = new Point(plot.pen().minX(), plot.pen().minY(), plot.pen().minZ(), 0, 0);
            p.pen2 = new Point(plot.pen().maxX(), plot.pen().maxY(), plot.pen().maxZ(), 0, 0);
            p.feeder = plot.feeder();
            p.storage = plot.storage();
            // Machines are copied into the draft's own list, so clearmachines empties only that
            // list and not the list held by the settings.
            p.machines.addAll(plot.machines());
            draft.plots.add(p);
        }
        return draft;
    }

    /**
     * Callers treat a null result as the end of the command; the player has already been told
     * there is no draft.
     */
    private Draft requireDraft(Player player) {
        Draft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            player.sendMessage(Messages.chat("setup.no-draft"));
        }
        return draft;
    }

    private static boolean sameWorld(Player player, Draft draft) {
        // Worlds are matched by name only.
        if (player.getWorld().getName().equals(draft.world)) {
            return true;
        }
        player.sendMessage(Messages.chat("setup.wrong-world", "world", draft.world));
        return false;
    }

    /**
     * Takes the per-axis min and max and floors them, so fractional corners snap to their block; x
     * values 10.7 and -0.5 give minX -1 and maxX 10.
     */
    private static Box boxFrom(Point a, Point b) {
        return new Box(
                (int) Math.floor(Math.min(a.x(), b.x())), (int) Math.floor(Math.min(a.y(), b.y())),
                (int) Math.floor(Math.min(a.z(), b.z())), (int) Math.floor(Math.max(a.x(), b.x())),
                (int) Math.floor(Math.max(a.y(), b.y())), (int) Math.floor(Math.max(a.z(), b.z())));
    }

    /** Exact block position (bounds/pen geometry). */
    private static Point blockPoint(Location loc) {
        // Location block getters floor, so standing at x -3.2 gives block -4.
        return new Point(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), 0, 0);
    }

    /** Cell center of the block (market, feeder, storage, machines). */
    private static Point centeredPoint(Location loc) {
        // Adds half a block on X and Z; block (12, 64, -3) becomes (12.5, 64, -2.5), with Y left
        // on the block floor.
        return new Point(loc.getBlockX() + 0.5, loc.getBlockY(), loc.getBlockZ() + 0.5, 0, 0);
    }

    /** Exact position (one decimal) plus orientation, used for spawns. */
    private static Point exactPoint(Location loc) {
        // Position is rounded to one decimal here, but yaw and pitch stay unrounded until pointMap
        // writes them as whole numbers.
        return new Point(round1(loc.getX()), round1(loc.getY()), round1(loc.getZ()),
                loc.getYaw(), loc.getPitch());
    }

    /** Rounds to one decimal place. */
    private static double round1(double value) {
        // Scales, rounds and scales back: 12.34 gives 123.4, then 123, then 12.3; Math.round
        // rounds halves upward, so -2.25 gives -22.5, then -22, then -2.2.
        return Math.round(value * 10.0) / 10.0;
    }

    private static String coords(Point p) {
        // Rounds again for display, so the text matches what pointMap stores.
        return round1(p.x()) + ", " + round1(p.y()) + ", " + round1(p.z());
    }

    private static String boxText(Box b) {
        // Shows the inclusive block coordinates exactly as stored in the Box, with no +1 on the
        // max corner.
        return "(" + b.minX() + "," + b.minY() + "," + b.minZ() + ") → ("
                + b.maxX() + "," + b.maxY() + "," + b.maxZ() + ")";
    }

    private static void markPoint(Player player, World world, Point point, Particle particle) {
        try {
            // Raised one block above the stored point, with a small spread, so it shows above the
            // floor the point sits on.
            player.spawnParticle(particle,
                    new Location(world, point.x(), point.y() + 1.0, point.z()), 8, 0.2, 0.4, 0.2, 0.01);
        } catch (RuntimeException | LinkageError ignored) {
            // Particles are cosmetic only; failures are ignored.
        }
    }

    private static void markBox(Player player, World world, Box b, Particle particle) {
        // Marks the eight corners of the box.
        int[] xs = {b.minX(), b.maxX() + 1};
        int[] ys = {b.minY(), b.maxY() + 1};
        int[] zs = {b.minZ(), b.maxZ() + 1};
        for (int x : xs) {
            for (int y : ys) {
                for (int z : zs) {
                    try {
                        player.spawnParticle(particle, new Location(world, x, y, z), 4, 0.1, 0.1, 0.1, 0.0);
                    } catch (RuntimeException | LinkageError ignored) {
                        // The first failing spawn stops the rest of the corners, unlike markPoint,
                        // where each point fails on its own.
                        return;
                    }
                }
            }
        }
    }
}
