/*
 * Turns the `/farmrush` command and its tab completion into calls on the match manager, match
 * recorder, arena setup, menu editor and admin actions, and keeps no game state of its own.
 * onCommand lowercases the first word and picks a branch. The admin word goes to a second switch,
 * and that switch hands off to the music, gui, setup and arena helpers. Each branch runs
 * requirePlayer before requirePermission, in that order, so the console gets the players-only
 * reply and not a permission refusal. Stats lookups finish asynchronously and are sent back onto
 * the main thread through reply.
 */
package studio.welmeren.farmrush.paper.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import studio.welmeren.farmrush.core.bot.BotDifficulty;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.paper.arena.Arena;
import studio.welmeren.farmrush.paper.arena.ArenaSetup;
import studio.welmeren.farmrush.paper.gui.MenuEditor;
import studio.welmeren.farmrush.paper.gui.MenuScreen;
import studio.welmeren.farmrush.paper.gui.MenuStore;
import studio.welmeren.farmrush.paper.match.MatchManager;
import studio.welmeren.farmrush.paper.match.MatchRecorder;
import studio.welmeren.farmrush.paper.music.MatchMusic;
import studio.welmeren.farmrush.paper.music.MusicStore;
import studio.welmeren.farmrush.paper.persistence.MatchStore;
import studio.welmeren.farmrush.paper.presentation.Messages;

/** Thin command layer: it only interprets `/farmrush` and delegates to managers and services. */
public final class FarmCommand implements TabExecutor {

    /**
     * Permission nodes that gate both execution and which completions and help lines appear.
     * PERM_RELOAD also gates the texture pack toggle. The package-private ones can be read by
     * other classes in this package.
     */
    static final String PERM_PLAY = "farmrush.play";
    static final String PERM_SPECTATE = "farmrush.spectate";
    static final String PERM_STATS = "farmrush.stats";
    private static final String PERM_RELOAD = "farmrush.admin.reload";
    static final String PERM_DEBUG = "farmrush.admin.debug"; // diagnostics
    static final String PERM_ARENA = "farmrush.admin.arena"; // arena setup and control
    static final String PERM_GUI = "farmrush.admin.gui"; // editable menus
    static final String PERM_MUSIC = "farmrush.admin.music"; // match music

    /**
     * Collaborators supplied once at construction. The constructor rejects null for each of them,
     * so no method here checks for null again.
     */
    private final AdminActions admin;
    private final MatchManager matches;
    private final MatchRecorder recorder;
    private final ArenaSetup setup;
    private final MenuEditor editor;

    /**
     * Fails fast with a NullPointerException that names the missing argument, so wiring mistakes
     * surface at plugin start and not on the first command.
     */
    public FarmCommand(
            final AdminActions admin,
            final MatchManager matches,
            final MatchRecorder recorder,
            final ArenaSetup setup,
            final MenuEditor editor) {
        this.editor = Objects.requireNonNull(editor, "editor");
        this.recorder = Objects.requireNonNull(recorder, "recorder");
        this.admin = Objects.requireNonNull(admin, "admin");
        this.matches = Objects.requireNonNull(matches, "matches");
        this.setup = Objects.requireNonNull(setup, "setup");
    }

    @Override
    public boolean onCommand(
            final CommandSender sender,
            final Command command,
            final String label,
            final String[] args) {
        // Lowercasing with Locale.ROOT keeps matching stable under locales with special casing
        // rules, such as the Turkish dotless i. No arguments means help.
        final String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "play", "menu", "modos" -> {
                final Player player = requirePlayer(sender);
                if (player != null && requirePermission(sender, PERM_PLAY)) {
                    matches.openModeSelector(player);
                }
            }
            case "bots" -> {
                final Player player = requirePlayer(sender);
                if (player != null && requirePermission(sender, PERM_PLAY)) {
                    // An unknown or missing difficulty falls back to NORMAL without a message. For
                    // example, `/farmrush bots xyz` fills with NORMAL bots.
                    final BotDifficulty difficulty =
                            args.length > 1
                                    ? BotDifficulty.parse(args[1]).orElse(BotDifficulty.NORMAL)
                                    : BotDifficulty.NORMAL;
                    matches.fillWithBots(player, difficulty);
                }
            }
            case "join" -> {
                final Player player = requirePlayer(sender);
                if (player != null && requirePermission(sender, PERM_PLAY)) {
                    join(player, args);
                }
            }
            case "spectate", "espectar", "watch" -> {
                final Player player = requirePlayer(sender);
                if (player != null && requirePermission(sender, PERM_SPECTATE)) {
                    // When no arena is named, null is passed, and the choice of arena is left to
                    // MatchManager.spectate.
                    matches.spectate(player, args.length > 1 ? args[1] : null);
                }
            }
            // top and stats check their own permissions internally, so there is no guard here.
            case "top" -> top(sender);
            case "stats" -> stats(sender);
            // Leaving needs no permission, so a player whose play permission is removed can still
            // exit a match.
            case "leave" -> {
                final Player player = requirePlayer(sender);
                if (player != null) matches.leave(player);
            }
            case "admin" -> admin(sender, args);
            case "help" -> sendHelp(sender);
            // Anything unrecognised gets a single unknown-command line, not the help listing.
            default -> sender.sendMessage(Messages.chat("command.unknown"));
        }
        // Returning true suppresses Bukkit's generic usage echo: the command owns its usage.
        return true;
    }

    /**
     * Routes a join request. With no second word the manager picks the arena. `menu` or `modos`
     * opens the selector. A word that is not a mode is taken as an arena id. A mode starts the
     * option scan below.
     */
    private void join(final Player player, final String[] args) {
        if (args.length <= 1) {
            matches.join(player, null);
            return;
        }
        final String first = args[1].toLowerCase(Locale.ROOT);
        if ("menu".equals(first) || "modos".equals(first)) {
            matches.openModeSelector(player);
            return;
        }

        final Optional<MatchMode> mode = MatchMode.parse(first);
        if (mode.isEmpty()) {
            // The arena id reaches the manager already lowercased. That is why the tab completion
            // lists raw ids, which are typed and then lowercased here.
            matches.join(player, first);
            return;
        }

        // A bare mode fills with bots; `pvp`/`humanos` queues against humans only.
        boolean fillWithBots = true;
        BotDifficulty difficulty = BotDifficulty.NORMAL;
        // Scans every word after the mode, and later words override earlier ones. For example,
        // `join 2v2 pvp hard bots` ends with fillWithBots true and HARD. Words that are neither
        // toggles nor difficulties are ignored.
        for (int index = 2; index < args.length; index++) {
            final String token = args[index].toLowerCase(Locale.ROOT);
            if ("pvp".equals(token) || "humanos".equals(token)) {
                fillWithBots = false;
            } else if ("bot".equals(token) || "bots".equals(token)) {
                fillWithBots = true;
            } else {
                final Optional<BotDifficulty> parsed = BotDifficulty.parse(token);
                if (parsed.isPresent()) {
                    difficulty = parsed.get();
                }
            }
        }
        // The final null is passed for every mode join made from this command.
        matches.joinMode(player, mode.get(), fillWithBots, difficulty, null);
    }

    /**
     * Second switch for `/farmrush admin …`. A missing second word becomes an empty string and
     * falls to help. Each branch checks its own permission, so holding one admin node grants only
     * that branch.
     */
    private void admin(final CommandSender sender, final String[] args) {
        final String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "reload" -> {
                if (requirePermission(sender, PERM_RELOAD)) {
                    admin.reloadSettings(sender);
                }
            }
            case "texturepack", "pack" -> {
                if (requirePermission(sender, PERM_RELOAD)) {
                    // With no third word the action is a status query, and null is passed to
                    // texturePack for that case. `on`/`off` and their listed synonyms map to true
                    // and false.
                    final String value = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "status";
                    switch (value) {
                        case "on", "true", "si", "sí" -> admin.texturePack(sender, true);
                        case "off", "false", "no" -> admin.texturePack(sender, false);
                        case "status", "estado" -> admin.texturePack(sender, null);
                        default -> sender.sendMessage(Messages.chat("texturepack.usage"));
                    }
                }
            }
            case "gui" -> {
                if (requirePermission(sender, PERM_GUI)) gui(sender, args);
            }
            case "music" -> {
                if (requirePermission(sender, PERM_MUSIC)) music(sender, args);
            }
            case "scenario" -> {
                // `build` works from any sender, console included; the other form needs a player.
                if (args.length >= 4 && "build".equalsIgnoreCase(args[2])) {
                    if (requirePermission(sender, PERM_ARENA)) {
                        setup.buildConfigured(
                                sender, args[3], args.length > 4 && "confirm".equalsIgnoreCase(args[4]));
                    }
                } else {
                    // Player form: `admin scenario <mode> <id> [confirm]`. Fewer than four words,
                    // after the player and permission checks pass, only prints usage.
                    final Player player = requirePlayer(sender);
                    if (player != null && requirePermission(sender, PERM_ARENA)) {
                        if (args.length < 4) {
                            player.sendMessage(Messages.chat("scenario.usage"));
                        } else {
                            setup.buildScenario(
                                    player,
                                    args[2],
                                    args[3],
                                    args.length > 4 && "confirm".equalsIgnoreCase(args[4]));
                        }
                    }
                }
            }
            case "debug" -> {
                if (requirePermission(sender, PERM_DEBUG)) {
                    // Each diagnostics entry is sent as its own message.
                    admin.diagnostics().forEach(sender::sendMessage);
                }
            }
            case "arena" -> {
                if (requirePermission(sender, PERM_ARENA)) arena(sender, args);
            }
            case "setup" -> {
                final Player player = requirePlayer(sender);
                // Setup requires a player because every ArenaSetup call made from setup takes a
                // Player.
                if (player != null && requirePermission(sender, PERM_ARENA)) setup(player, args);
            }
            default -> sendHelp(sender);
        }
    }

    // --- /farmrush admin music … ---
    // Status, on/off, volume, per-phase sound and start offset, and a preview for players
    // outside a match. Lengths and offsets are whole seconds.

    private void music(final CommandSender sender, final String[] args) {
        // The phase is parsed once, up front, from the fourth word. It is used by set, from and
        // test, and stays empty when that word is missing or MusicStore.phase does not recognise
        // it.
        final MatchMusic music = matches.music();
        final MusicStore store = music.store();
        final String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
        final Optional<MusicStore.Phase> phase =
                args.length > 3 ? store.phase(args[3]) : Optional.<MusicStore.Phase>empty();
        switch (action) {
            // With no action word, or `status`, this prints the enabled flag and volume, then one
            // line per phase with its sound, length and start offset.
            case "", "status" -> {
                sender.sendMessage(Messages.chat(
                        store.enabled() ? "music.status-on" : "music.status-off", "volume", store.volume()));
                store.phases().forEach(entry -> sender.sendMessage(Messages.chat(
                        "music.status-phase",
                        "phase", entry.id(),
                        "sound", entry.track().sound(),
                        "length", entry.track().length(),
                        "from", entry.from())));
            }
            // on and off share one branch; comparing the action with `on` yields the boolean. The
            // sender sees whether the store reported a successful save.
            case "on", "off" -> saved(sender, store.setEnabled("on".equals(action)));
            case "volume" -> {
                // Any finite number is accepted here, with no range check. The reply reflects only
                // the boolean that setVolume returns.
                final Double volume = args.length > 3 ? number(args[3]) : null;
                if (volume == null) {
                    sender.sendMessage(Messages.chat("music.usage"));
                } else {
                    saved(sender, store.setVolume(volume));
                }
            }
            case "set" -> {
                final Double seconds = args.length > 5 ? number(args[5]) : null;
                // Syntax is `set <phase> <sound> [seconds]`. The sound must produce a
                // MusicStore.key. Because && binds tighter than ||, the seconds test applies only
                // when a sixth word exists: it then must parse and be at least 1, so `0.5` is
                // refused.
                if (phase.isEmpty()
                        || args.length < 5
                        || MusicStore.key(args[4]).isEmpty()
                        || args.length > 5 && (seconds == null || seconds < 1)) {
                    sender.sendMessage(Messages.chat("music.usage"));
                    return;
                }
                // Leaving out the length is allowed only for sounds that MusicStore.knownLength
                // recognises. Otherwise the admin is asked for the length and nothing is saved.
                if (seconds == null && MusicStore.knownLength(args[4]).isEmpty()) {
                    sender.sendMessage(Messages.chat("music.length-needed"));
                    return;
                }
                // Seconds are truncated toward zero: `95.7` is stored as 95 and `1.9` as 1. When
                // no length was typed, 0 is passed; the check above guarantees knownLength has a
                // value for this sound in that case.
                saved(sender, store.setSound(phase.get().id(), args[4], seconds == null ? 0 : (int) seconds.doubleValue()));
            }
            case "from" -> {
                // `from <phase> <seconds>` sets the start offset. Zero is allowed, negatives are
                // refused, and fractions are truncated, so `12.8` becomes 12.
                final Double seconds = args.length > 4 ? number(args[4]) : null;
                if (phase.isEmpty() || seconds == null || seconds < 0) {
                    sender.sendMessage(Messages.chat("music.usage"));
                } else {
                    saved(sender, store.setFrom(phase.get().id(), (int) seconds.doubleValue()));
                }
            }
            // A preview is only for players outside a match, and players in a match get the
            // join.already message. stop needs no phase. test needs a valid phase, and if preview
            // returns false the usage is shown.
            case "test", "stop" -> {
                final Player player = requirePlayer(sender);
                if (player == null) return;
                if (matches.isPlaying(player)) {
                    player.sendMessage(Messages.chat("join.already"));
                } else if ("stop".equals(action)) {
                    music.stop(player);
                } else if (phase.isEmpty() || !music.preview(player, phase.get().id())) {
                    player.sendMessage(Messages.chat("music.usage"));
                }
            }
            default -> sender.sendMessage(Messages.chat("music.usage"));
        }
    }

    /**
     * Converts a store's boolean save result into the shared saved or save-failed reply for every
     * music change.
     */
    private static void saved(final CommandSender sender, final boolean ok) {
        sender.sendMessage(Messages.chat(ok ? "music.saved" : "music.save-failed"));
    }

    /** Finite seconds, or null for anything a player could type by accident. */
    private static Double number(final String text) {
        try {
            final double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : null;
        } catch (final NumberFormatException exception) {
            return null;
        }
    }

    // --- /farmrush admin gui … ---
    // `item`, `name`, `lore` and `title` edit a screen from the command line; anything else
    // opens the in-game editor, optionally on a given screen.

    private void gui(final CommandSender sender, final String[] args) {
        // Any word other than title, item, name or lore, or no word at all, is treated as a screen
        // id and opens the in-game editor. That path needs a player who is not in a match.
        final String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "";
        final boolean title = "title".equals(action);
        if (!title && !"item".equals(action) && !"name".equals(action) && !"lore".equals(action)) {
            final Player player = requirePlayer(sender);
            if (player == null) {
                return;
            }
            if (matches.isPlaying(player)) {
                player.sendMessage(Messages.chat("join.already"));
                return;
            }
            if (action.isEmpty()) {
                editor.open(player);
            } else {
                // An unknown screen id shows the editor usage and opens nothing.
                MenuScreen.parse(action).ifPresentOrElse(
                        screen -> editor.open(player, screen),
                        () -> player.sendMessage(Messages.chat("editor.usage")));
            }
            return;
        }
        final Optional<MenuScreen> screen = args.length > 3 ? MenuScreen.parse(args[3]) : Optional.empty();
        // The index where the free-text value starts: `title <screen> <value…>` starts at 4, and
        // `item|name|lore <screen> <button> <value…>` starts at 5. args.length <= first therefore
        // means the value is missing.
        final int first = title ? 4 : 5;
        if (screen.isEmpty() || args.length <= first
                || !title && !screen.get().buttons().containsKey(args[4].toLowerCase(Locale.ROOT))) {
            sender.sendMessage(Messages.chat("editor.usage"));
            return;
        }
        final String button = title ? null : args[4].toLowerCase(Locale.ROOT);
        // Everything left is one value; lore lines are separated by `|`.
        final String value = String.join(" ", List.of(args).subList(first, args.length));
        // A whole value of `reset`, in any case, is passed to the store as null instead of being
        // stored as literal text.
        final boolean reset = "reset".equalsIgnoreCase(value);
        final MenuStore store = editor.store();
        final boolean saved;
        if (title) {
            saved = store.setTitle(screen.get(), reset ? null : value);
        } else if ("name".equals(action)) {
            saved = store.setName(screen.get(), button, reset ? null : value);
        } else if ("lore".equals(action)) {
            saved = store.setLore(screen.get(), button, reset ? null : List.of(value.split("\\|", -1)));
        } else {
            // For item edits, `hand` is checked before reset and needs a player; the console gets
            // the players-only reply and nothing is saved.
            if ("hand".equalsIgnoreCase(value)) {
                final Player player = requirePlayer(sender);
                if (player == null) {
                    return;
                }
                saved = editor.setFromHand(player, screen.get(), button);
            } else {
                saved = store.setItem(screen.get(), button, reset ? null : value);
            }
        }
        // One feedback line covers all four command-line edits, taken from the boolean each store
        // call returned.
        sender.sendMessage(Messages.chat(saved ? "editor.saved" : "editor.save-failed"));
    }

    // --- /farmrush admin setup … ---
    // Thin routing: every action delegates to ArenaSetup.

    private void setup(final Player player, final String[] args) {
        // With no action word the default `help` reaches the default branch and prints setup
        // usage.
        final String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "help";
        switch (action) {
            case "start", "create" -> {
                if (args.length < 4) {
                    player.sendMessage(Messages.chat("setup.usage"));
                } else {
                    // `start <id> [mode]`: the mode is optional and passed as null when absent.
                    setup.start(player, args[3], args.length >= 5 ? args[4] : null);
                }
            }
            case "mode" -> {
                if (args.length < 4) {
                    player.sendMessage(Messages.chat("setup.invalid-mode"));
                } else {
                    setup.setMode(player, args[3]);
                }
            }
            case "bounds" -> {
                if (args.length < 4
                        || !("pos1".equalsIgnoreCase(args[3]) || "pos2".equalsIgnoreCase(args[3]))) {
                    player.sendMessage(Messages.chat("setup.bounds-usage"));
                } else {
                    // pos1 maps to true and pos2 to false. Any other word, or a missing word,
                    // prints the bounds usage.
                    setup.setBounds(player, "pos1".equalsIgnoreCase(args[3]));
                }
            }
            case "market" -> setup.setMarket(player);
            case "addplot" -> setup.addPlot(player);
            // `plot <index> <field>`: a non-integer index shows usage. Any integer, negative
            // included, is forwarded as typed, so `plot 2 spawn` becomes editPlot(player, 2,
            // "spawn").
            case "plot" -> {
                if (args.length < 5) {
                    player.sendMessage(Messages.chat("setup.plot-usage"));
                    return;
                }
                final int index;
                try {
                    index = Integer.parseInt(args[3]);
                } catch (final NumberFormatException notANumber) {
                    player.sendMessage(Messages.chat("setup.plot-usage"));
                    return;
                }
                setup.editPlot(player, index, args[4]);
            }
            case "status" -> setup.status(player);
            case "preview" -> setup.preview(player);
            case "save" -> setup.save(player);
            case "delete" -> {
                if (args.length < 4) {
                    player.sendMessage(Messages.chat("setup.usage"));
                } else {
                    setup.delete(player, args[3]);
                }
            }
            case "cancel" -> setup.cancel(player);
            default -> player.sendMessage(Messages.chat("setup.usage"));
        }
    }

    /**
     * Without an action word this lists arenas. start and stop need an arena id as the fourth
     * word, and anything else shows usage.
     */
    private void arena(final CommandSender sender, final String[] args) {
        final String action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "list";
        if (action.equals("list")) {
            final List<Arena> arenas = matches.arenas();
            sender.sendMessage(Messages.chat("command.arena-list", "count", arenas.size()));
            for (final Arena arena : arenas) {
                // An arena with a running context shows its state and fill, for example `<state> ·
                // 3/4`. Otherwise it shows the localised none text.
                final String state = matches.contextOf(arena.id())
                        .map(c -> c.state() + " · " + c.participants().size() + "/" + c.rules().maxPlayers())
                        .orElse(Messages.legacy("command.arena-none"));
                // The mode id is appended in brackets only when the arena has a mode.
                final String label = arena.mode() != null
                        ? arena.id() + " [" + arena.mode().id() + "]"
                        : arena.id();
                sender.sendMessage(Messages.line(label, state));
            }
        } else if (args.length >= 4 && (action.equals("start") || action.equals("stop"))) {
            final String arenaId = args[3].toLowerCase(Locale.ROOT);
            final ActionResult<Void> result = action.equals("start")
                    ? matches.forceStart(arenaId)
                    : matches.forceStop(arenaId);
            if (result.isSuccess()) {
                sender.sendMessage(Messages.chat("command.arena-done", "arena", arenaId));
            } else {
                // The failure enum is compared by name so that an invalid-state failure gets its
                // own message. Every other reason uses the generic key, and all of them pass the
                // reason as a placeholder.
                final String key = result.failureReason().name().equals("INVALID_STATE")
                        ? "command.arena-failed-state"
                        : "command.arena-failed";
                sender.sendMessage(Messages.chat(key, "arena", arenaId, "reason", result.failureReason()));
            }
        } else {
            sender.sendMessage(Messages.chat("command.arena-usage"));
        }
    }

    /**
     * Builds candidates from the number of words typed and the earlier words; the first branch
     * that matches wins. The result is then filtered by the word being typed. Admin suggestions
     * appear only to senders holding the matching node.
     */
    @Override
    public List<String> onTabComplete(
            final CommandSender sender,
            final Command command,
            final String alias,
            final String[] args) {
        final List<String> options = new ArrayList<>();
        if (args.length == 1) {
            // Offer only what the sender may run.
            options.addAll(List.of("help", "play", "join", "spectate", "bots", "leave"));
            if (sender.hasPermission(PERM_STATS)) options.addAll(List.of("top", "stats"));
            // `admin` is offered to holders of the reload, debug or arena nodes.
            if (sender.hasPermission(PERM_RELOAD)
                    || sender.hasPermission(PERM_DEBUG)
                    || sender.hasPermission(PERM_ARENA)) {
                options.add("admin");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("join")) {
            options.addAll(List.of("menu", "solo", "1v1", "1v1v1", "2v2", "1v1v1v1"));
            // Mode names come first and then arena ids, mirroring join, which tries a mode and
            // otherwise treats the word as an arena.
            matches.arenas().forEach(a -> options.add(a.id()));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("spectate")) {
            matches.arenas().forEach(a -> options.add(a.id()));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("bots")) {
            options.addAll(List.of("easy", "normal", "hard"));
        } else if (args.length == 3
                && args[0].equalsIgnoreCase("join")
                && MatchMode.parse(args[1]).isPresent()) {
            // The third word after a valid mode accepts a toggle or a difficulty, and the fourth
            // accepts difficulties.
            options.addAll(List.of("bots", "pvp", "easy", "normal", "hard"));
        } else if (args.length == 4
                && args[0].equalsIgnoreCase("join")
                && MatchMode.parse(args[1]).isPresent()) {
            options.addAll(List.of("easy", "normal", "hard"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            if (sender.hasPermission(PERM_RELOAD)) {
                options.addAll(List.of("reload", "texturepack"));
            }
            if (sender.hasPermission(PERM_DEBUG)) {
                options.add("debug");
            }
            if (sender.hasPermission(PERM_MUSIC)) {
                options.add("music");
            }
            if (sender.hasPermission(PERM_GUI)) {
                options.add("gui");
            }
            if (sender.hasPermission(PERM_ARENA)) {
                options.addAll(List.of("arena", "setup", "scenario"));
            }
        } else if (args.length >= 3
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("music")) {
            if (sender.hasPermission(PERM_MUSIC)) {
                final String act = args[2].toLowerCase(Locale.ROOT);
                if (args.length == 3) {
                    options.addAll(List.of("status", "on", "off", "volume", "set", "from", "test", "stop"));
                } else if (args.length == 4 && List.of("set", "from", "test").contains(act)) {
                    // Phase ids are read from the store at completion time, so they follow
                    // whatever MusicStore.phases returns.
                    matches.music().store().phases().forEach(entry -> options.add(entry.id()));
                } else if (args.length == 5 && act.equals("set")) {
                    options.addAll(List.of(
                            "farmrush:music.calm",
                            "farmrush:music.tense",
                            "farmrush:music.frantic",
                            "minecraft:music_disc.cat",
                            "minecraft:music_disc.pigstep",
                            "minecraft:music_disc.otherside",
                            "minecraft:music_disc.chirp"));
                }
            }
        } else if (args.length >= 3
                && args[0].equalsIgnoreCase("admin")
                && args[1].equalsIgnoreCase("gui")) {
            if (sender.hasPermission(PERM_GUI)) {
                // The screen is parsed only once a fourth word exists. Button keys at word five
                // are offered only for a screen that parses, and never after title.
                final Optional<MenuScreen> screen = args.length > 3 ? MenuScreen.parse(args[3]) : Optional.empty();
                if (args.length == 3) {
                    options.addAll(List.of("item", "name", "lore", "title"));
                    Arrays.stream(MenuScreen.values()).forEach(entry -> options.add(entry.id()));
                } else if (args.length == 4) {
                    Arrays.stream(MenuScreen.values()).forEach(entry -> options.add(entry.id()));
                } else if (args.length == 5 && !args[2].equalsIgnoreCase("title")) {
                    screen.ifPresent(entry -> options.addAll(entry.buttons().keySet()));
                } else if (args.length == 6 && args[2].equalsIgnoreCase("item")) {
                    // Item values: `hand` copies the held item, `reset` clears the override, and
                    // the prefixes are offered as text to continue typing.
                    options.addAll(List.of("hand", "reset", "nexo:", "itemsadder:", "oraxen:", "modeldata:"));
                }
            }
        } else if (args.length == 3
                && args[1].equalsIgnoreCase("texturepack")
                && sender.hasPermission(PERM_RELOAD)) {
            options.addAll(List.of("on", "off", "status"));
        } else if (args.length == 3
                && args[1].equalsIgnoreCase("scenario")
                && sender.hasPermission(PERM_ARENA)) {
            options.addAll(List.of("build", "solo", "1v1", "1v1v1", "2v2", "1v1v1v1"));
        } else if (args.length == 4
                && args[1].equalsIgnoreCase("scenario")
                && args[2].equalsIgnoreCase("build")
                && sender.hasPermission(PERM_ARENA)) {
            options.add("all");
            matches.arenas().forEach(a -> options.add(a.id()));
        } else if (args.length == 5
                && args[1].equalsIgnoreCase("scenario")
                && sender.hasPermission(PERM_ARENA)) {
            options.add("confirm");
        } else if (args.length == 3 && args[1].equalsIgnoreCase("arena") && sender.hasPermission(PERM_ARENA)) {
            options.addAll(List.of("list", "start", "stop"));
        } else if (args.length == 4 && args[1].equalsIgnoreCase("arena") && sender.hasPermission(PERM_ARENA)) {
            matches.arenas().forEach(a -> options.add(a.id()));
        } else if (args.length == 3 && args[1].equalsIgnoreCase("setup") && sender.hasPermission(PERM_ARENA)) {
            options.addAll(List.of("start", "mode", "bounds", "market", "addplot", "plot", "status", "preview", "save", "delete", "cancel"));
        } else if (args.length == 4 && args[1].equalsIgnoreCase("setup") && sender.hasPermission(PERM_ARENA)) {
            final String act = args[2].toLowerCase(Locale.ROOT);
            if ("bounds".equals(act)) {
                options.addAll(List.of("pos1", "pos2"));
            } else if ("mode".equals(act)) {
                options.addAll(List.of("solo", "1v1", "1v1v1", "2v2", "1v1v1v1"));
            } else if ("plot".equals(act)) {
                // The indices 1 to 4 are fixed suggestions only; the plot command itself forwards
                // any integer.
                options.addAll(List.of("1", "2", "3", "4"));
            } else if ("delete".equals(act) || "start".equals(act)) {
                matches.arenas().forEach(a -> options.add(a.id()));
            }
        } else if (args.length == 5 && args[1].equalsIgnoreCase("setup") && args[2].equalsIgnoreCase("start") && sender.hasPermission(PERM_ARENA)) {
            options.addAll(List.of("solo", "1v1", "1v1v1", "2v2", "1v1v1v1"));
        } else if (args.length == 5 && args[1].equalsIgnoreCase("setup") && args[2].equalsIgnoreCase("plot") && sender.hasPermission(PERM_ARENA)) {
            options.addAll(List.of("spawn", "pen1", "pen2", "feeder", "storage", "addmachine", "clearmachines"));
        }
        // The last typed word, lowercased, is the filter; an empty last word keeps every option.
        // options is a fresh ArrayList, so removeIf is allowed on it.
        final String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.startsWith(prefix));
        return options;
    }

    /**
     * recorder.top completes off the calling path. reply moves the message sending onto the main
     * thread, and errors and empty rankings get their own lines.
     */
    private void top(final CommandSender sender) {
        if (!requirePermission(sender, PERM_STATS)) {
            return;
        }
        recorder.top().whenComplete((ranking, error) -> reply(() -> {
            if (error != null) {
                sender.sendMessage(Messages.chat("stats.unavailable"));
            } else if (ranking.isEmpty()) {
                sender.sendMessage(Messages.chat("stats.empty"));
            } else {
                sender.sendMessage(Messages.chat("stats.top-title"));
                int position = 1;
                for (final MatchStore.Stats stats : ranking) {
                    // When the server knows no name for the stored id, the raw stats.player()
                    // value is printed instead. Positions count up from 1 in ranking order.
                    final String name = Bukkit.getOfflinePlayer(stats.player()).getName();
                    sender.sendMessage(Messages.text(
                            "stats.top-line",
                            "position", position++,
                            "name", name == null ? stats.player() : name,
                            "wins", stats.wins(),
                            "matches", stats.matches(),
                            "earnings", stats.earnings()));
                }
            }
        }));
    }

    private void stats(final CommandSender sender) {
        final Player player = requirePlayer(sender);
        if (player == null || !requirePermission(sender, PERM_STATS)) {
            return;
        }
        // After load completes, the reply reads the figures through recorder.cached on the main
        // thread, not from the loaded argument. A load error shows the unavailable message.
        this.recorder.load(player.getUniqueId()).whenComplete((loaded, error) -> reply(() -> {
            if (error != null) {
                player.sendMessage(Messages.chat("stats.unavailable"));
            } else {
                final MatchStore.Stats stats = this.recorder.cached(player.getUniqueId());
                player.sendMessage(Messages.chat(
                        "stats.own", "wins", stats.wins(), "matches", stats.matches(), "earnings", stats.earnings()));
            }
        }));
    }

    /** Runs a callback on the main thread, as long as the plugin is still enabled. */
    private static void reply(final Runnable action) {
        // Resolves the plugin whose class loader loaded this class. Tasks are skipped after
        // disable, because Bukkit's scheduler refuses tasks from a disabled plugin.
        final Plugin plugin = JavaPlugin.getProvidingPlugin(FarmCommand.class);
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }

    /**
     * Help sections are gated by the same nodes that gate the commands, so each sender sees only
     * lines they can run.
     */
    private void sendHelp(final CommandSender sender) {
        sender.sendMessage(Messages.chat("command.help-title"));
        sender.sendMessage(Messages.line("/farmrush help", Messages.legacy("command.help-help")));
        sender.sendMessage(Messages.line("/farmrush play", Messages.legacy("command.help-play")));
        sender.sendMessage(Messages.line("/farmrush join [modo|arena]", Messages.legacy("command.help-join")));
        sender.sendMessage(Messages.line("/farmrush spectate [arena]", Messages.legacy("command.help-spectate")));
        sender.sendMessage(Messages.line("/farmrush bots [facil|normal|dificil]", Messages.legacy("command.help-bots")));
        sender.sendMessage(Messages.line("/farmrush leave", Messages.legacy("command.help-leave")));
        if (sender.hasPermission(PERM_STATS)) {
            sender.sendMessage(Messages.line("/farmrush top", Messages.legacy("command.help-top")));
            sender.sendMessage(Messages.line("/farmrush stats", Messages.legacy("command.help-stats")));
        }
        if (sender.hasPermission(PERM_RELOAD)) {
            sender.sendMessage(Messages.line("/farmrush admin reload", Messages.legacy("command.help-reload")));
            sender.sendMessage(Messages.line("/farmrush admin texturepack <on|off|status>", Messages.legacy("command.help-texturepack")));
        }
        if (sender.hasPermission(PERM_DEBUG)) {
            sender.sendMessage(Messages.line("/farmrush admin debug", Messages.legacy("command.help-debug")));
        }
        if (sender.hasPermission(PERM_ARENA)) {
            sender.sendMessage(Messages.line("/farmrush admin arena <list|start|stop> [arena]", Messages.legacy("command.help-arena")));
            sender.sendMessage(Messages.line("/farmrush admin scenario <modo|build> <id|all> [confirm]", Messages.legacy("command.help-scenario")));
            sender.sendMessage(Messages.line("/farmrush admin setup <start|bounds|market|addplot|plot|status|preview|save>", Messages.legacy("command.help-setup")));
        }
    }

    /**
     * Returns null after telling the sender the command is player-only. Every caller must test for
     * null before using the player.
     */
    private static Player requirePlayer(final CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(Messages.chat("command.players-only"));
        return null;
    }

    /**
     * Sends the no-permission line on refusal, so callers only branch on the result and never
     * message the sender themselves.
     */
    private static boolean requirePermission(final CommandSender sender, final String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(Messages.chat("command.no-permission"));
        return false;
    }
}
