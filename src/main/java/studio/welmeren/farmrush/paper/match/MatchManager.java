/*
 * Connects the core match model to the Paper server. It keeps one ArenaMatch per arena id in
 * insertion order, and a playerIndex that maps each joined player's UUID to an arena id. Joins,
 * leaves, spectating, quits and reconnects become core calls plus snapshot handling: a player's
 * own state is captured in memory and on disk when the match starts and restored when they are
 * released. The per-tick animate and the per-second tickSecond drive every match, and the
 * domain-event subscriptions made in newMatch turn core events into chat, titles and effects.
 * Reaching RESETTING cleans a match up and puts a fresh instance in its map slot, unless shutdown
 * has begun.
 */
package studio.welmeren.farmrush.paper.match;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.bot.BotDifficulty;
import studio.welmeren.farmrush.core.catalog.EventDef;
import studio.welmeren.farmrush.core.catalog.StageDef;
import studio.welmeren.farmrush.core.catalog.UpgradeDef;
import studio.welmeren.farmrush.core.catalog.UpgradeType;
import studio.welmeren.farmrush.core.collection.Collectible;
import studio.welmeren.farmrush.core.common.ActionResult;
import studio.welmeren.farmrush.core.common.CollectibleId;
import studio.welmeren.farmrush.core.common.ContractId;
import studio.welmeren.farmrush.core.common.FailureReason;
import studio.welmeren.farmrush.core.common.GameLogger;
import studio.welmeren.farmrush.core.common.ModifierTarget;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.common.ProducerId;
import studio.welmeren.farmrush.core.common.TimeSource;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.contract.ContractEvents;
import studio.welmeren.farmrush.core.event.GameEvents;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.match.FinishCause;
import studio.welmeren.farmrush.core.match.LeaveCause;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchEvents;
import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.match.MatchResult;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.match.Participant;
import studio.welmeren.farmrush.core.match.ParticipantStatus;
import studio.welmeren.farmrush.core.match.ScoreBreakdown;
import studio.welmeren.farmrush.core.match.Scoring;
import studio.welmeren.farmrush.core.match.TeamId;
import studio.welmeren.farmrush.core.match.TeamScore;
import studio.welmeren.farmrush.core.production.Machine;
import studio.welmeren.farmrush.core.production.ProductionEvents;
import studio.welmeren.farmrush.core.settings.GameSettings;
import studio.welmeren.farmrush.paper.arena.Arena;
import studio.welmeren.farmrush.paper.arena.ArenaManager;
import studio.welmeren.farmrush.paper.gui.MenuStore;
import studio.welmeren.farmrush.paper.hook.Integrations;
import studio.welmeren.farmrush.paper.music.MatchMusic;
import studio.welmeren.farmrush.paper.music.MusicStore;
import studio.welmeren.farmrush.paper.presentation.Effects;
import studio.welmeren.farmrush.paper.presentation.MatchHud;
import studio.welmeren.farmrush.paper.presentation.Menu;
import studio.welmeren.farmrush.paper.presentation.Messages;
import studio.welmeren.farmrush.paper.render.EntityTags;
import studio.welmeren.farmrush.paper.render.FarmLayout;
import studio.welmeren.farmrush.paper.render.OrphanSweeper;

/**
 * Orquesta las partidas: un {@link ArenaMatch} por arena, con su ciclo de
 * vida, jugadores, HUD y producción. Escucha los eventos de dominio y los
 * traslada a los jugadores.
 *
 * <p>Al empezar la partida se guarda el snapshot de cada participante, se
 * vacía su inventario, se lo lleva a su huerto y queda en aventura hasta que
 * la partida termina.</p>
 */
public final class MatchManager {

    /**
     * Package-visible and mutable. Every ArenaMatch is built with whatever value this holds at
     * creation, so a change only reaches matches created afterwards.
     */
    static TimeSource time = TimeSource.SYSTEM;

    private final Plugin plugin;
    private final Server server;
    private final Logger logger;
    private final ArenaManager arenas;
    private final OrphanSweeper sweeper;
    private final EntityTags tags;
    private final GameLogger gameLogger;

    /**
     * Not final so that updateSettings can swap it. It is read only in newMatch, so matches that
     * already exist keep the settings they were built with.
     */
    private GameSettings settings;
    /**
     * Keyed by arena id. The insertion order decides which arena firstOpenMatch, findArenaForMode
     * and spectate try first. A slot is replaced by a new ArenaMatch, never changed in place, when
     * an empty lobby is claimed for a mode and after each reset.
     */
    private final Map<String, ArenaMatch> matches = new LinkedHashMap<>();
    /** Jugadores que participan, para buscarlos al conectarse/desconectarse. */
    private final Map<UUID, String> playerIndex = new HashMap<>();
    /** Snapshots de jugadores que no estaban conectados cuando terminó su partida. */
    private final Map<UUID, PlayerSnapshot> pendingRestores = new HashMap<>();
    /**
     * Disk copy of snapshots, kept in a "snapshots" folder under the plugin data folder. It is
     * written when a snapshot is captured and deleted when that snapshot is restored, so a crash
     * in between leaves it to be applied by handleJoin.
     */
    private final SnapshotStore snapshotStore;
    /** Espectadores con su arena y su snapshot. */
    private final Map<UUID, Spectator> spectators = new HashMap<>();
    /**
     * Built with this manager before the remaining fields below are assigned.
     */
    private final FarmMenus menus;
    private final MatchMusic music;
    /**
     * Set on the first transition to STARTING and never cleared anywhere here.
     */
    private boolean anyMatchStarted;
    /**
     * Package-visible, and also returned by integrations().
     */
    final Integrations integrations;
    private final MatchRecorder recorder;
    /**
     * Set by shutdown before it ends matches, so the RESETTING handler does not put fresh matches
     * back into the map.
     */
    private boolean shuttingDown;
    /**
     * Counts animate calls. Every fourth value triggers proximity collection and bot steps.
     * Integer.MIN_VALUE is divisible by 4, so the cadence holds even after the counter wraps.
     */
    private int animationTicks;

    /**
     * Message keys for bot names, picked round-robin from the number of bots the match already
     * holds, so a fifth bot reuses the first name.
     */
    private static final String[] BOT_NAME_KEYS = {"bot.name-1", "bot.name-2", "bot.name-3", "bot.name-4"};
    /** Cada cuántos ticks se recoge por proximidad y se mueven los bots. */
    private static final int PROXIMITY_EVERY_TICKS = 4;
    /**
     * Fade in 250 ms, stay 2200 ms, fade out 450 ms: about 2.9 seconds in all. Used for event,
     * contract and match-start titles; the result titles use default times.
     */
    private static final Title.Times BRIEF_TITLE = Title.Times.times(Duration.ofMillis(250L),
            Duration.ofMillis(2200L), Duration.ofMillis(450L));
    /** Alcance máximo (al cuadrado) para clicar una entidad de la partida. */
    private static final double MAX_REACH_SQUARED = 36.0;

    /**
     * layouts and songs are passed straight to FarmMenus and MatchMusic without the null checks
     * applied to the other arguments.
     */
    public MatchManager(Plugin plugin, ArenaManager arenas, GameSettings settings, OrphanSweeper sweeper,
                        EntityTags tags, Integrations integrations, MatchRecorder recorder,
                        MenuStore layouts, MusicStore songs) {
        this.music = new MatchMusic(songs);
        this.menus = new FarmMenus(this, layouts);
        this.recorder = Objects.requireNonNull(recorder, "recorder");
        this.integrations = Objects.requireNonNull(integrations, "integrations");
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.server = plugin.getServer();
        this.logger = plugin.getLogger();
        this.arenas = Objects.requireNonNull(arenas, "arenas");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.sweeper = Objects.requireNonNull(sweeper, "sweeper");
        this.tags = Objects.requireNonNull(tags, "tags");
        // Adapts the core GameLogger interface to the plugin logger, always at WARNING and keeping
        // the throwable.
        this.gameLogger = (message, error) -> logger.log(Level.WARNING, message, error);
        this.snapshotStore = new SnapshotStore(new File(plugin.getDataFolder(), "snapshots"), logger);
        // Every arena known at startup gets an idle match carrying the arena's own mode, which may
        // be none.
        for (Arena arena : arenas.arenas()) {
            matches.put(arena.id(), newMatch(arena));
        }
    }

    /** Las arenas de este servidor, para que el menú muestre su estado. */
    public List<Arena> arenas() {
        // Comes from ArenaManager, not from the matches map, so arenas added or removed through
        // registerArena and unregisterArena are not reflected here.
        return arenas.arenas();
    }

    public MatchMusic music() {
        return music;
    }

    public Optional<MatchContext> contextOf(Player player) {
        // Resolves UUID to arena id, then to the current match. Lobby players get a context too;
        // anyone not indexed gets empty.
        return Optional.ofNullable(playerIndex.get(player.getUniqueId()))
                .map(matches::get).map(m -> m.context);
    }

    public Optional<MatchContext> contextOf(String arenaId) {
        // Exact map key lookup with no case folding, unlike statusOf and spectate.
        return Optional.ofNullable(matches.get(arenaId)).map(m -> m.context);
    }

    public boolean isPlaying(Player player) {
        // Lobby players are indexed but have no snapshot until enterArena runs at STARTING, so
        // they count as not playing.
        ArenaMatch match = matchOf(player);
        if (match == null || !match.snapshots.containsKey(player.getUniqueId())) {
            return false; // unirse a la cola no mete al jugador en la partida.
        }
        // A participant who reconnects keeps their snapshot and so counts again, unless the core
        // has marked them FORFEITED.
        return match.context.participant(id(player))
                .map(p -> p.status() != ParticipantStatus.FORFEITED)
                .orElse(false);
    }

    /** ¿Hay alguna partida en curso con este id? */
    public boolean isActiveMatch(String matchId) {
        // Compares against the context id of every match held in the map, whatever its state,
        // including idle WAITING ones.
        return matches.values().stream()
                .anyMatch(m -> m.context.id().toString().equals(matchId));
    }

    /** Plot del jugador dentro de su arena, o -1 si no juega. */
    public int plotOf(Player player) {
        ArenaMatch match = matchOf(player);
        // Plots are only assigned in enterArena, so lobby players also get -1.
        return match == null ? -1 : match.plotOf(id(player)).orElse(-1);
    }

    public void updateSettings(GameSettings newSettings) {
        // Only matches created from now on see the new settings.
        this.settings = Objects.requireNonNull(newSettings, "newSettings");
    }

    /** Una arena nueva en disco entra en juego sin reiniciar el servidor. */
    public boolean registerArena(Arena arena) {
        // An arena can be swapped only while its current match is idle and empty. The replacement
        // match takes the mode marked on the new Arena object.
        ArenaMatch existing = matches.get(arena.id());
        if (existing != null && existing.context.state() != MatchState.WAITING) {
            return false; // hay una partida en esa misma arena.
        }
        if (existing != null && !existing.context.participants().isEmpty()) {
            return false; // aún queda alguien en la sala de espera.
        }
        matches.put(arena.id(), newMatch(arena));
        return true;
    }

    /** Retira una arena de la rotación si nadie la está usando. */
    public boolean unregisterArena(String arenaId) {
        ArenaMatch existing = matches.get(arenaId);
        // Unknown ids count as already removed, so repeating the call is harmless.
        if (existing == null) {
            return true;
        }
        // Same rule as registering: a running match or a lobby with anyone in it, bots included,
        // blocks removal.
        if (existing.context.state() != MatchState.WAITING
                || !existing.context.participants().isEmpty()) {
            return false;
        }
        matches.remove(arenaId);
        return true;
    }

    // ---- Selector de modo ----
    // Abrir el selector no es unirse a nada: el jugador solo ve las opciones.

    public void openModeSelector(Player player) {
        // Players already indexed, including those waiting in a lobby, cannot open the selector.
        if (playerIndex.containsKey(player.getUniqueId())) {
            player.sendMessage(Messages.chat("join.already"));
            return;
        }
        Effects.menuClick(player);
        menus.openModeSelector(player);
    }

    /** Nivel de bots que el jugador dejó elegido, o {@link BotDifficulty#NORMAL}. */
    BotDifficulty difficultyOf(Player player) {
        // Stored per UUID until forget drops it on quit.
        return preferredDifficulty.getOrDefault(player.getUniqueId(), BotDifficulty.NORMAL);
    }

    /**
     * Defaults to true when the player never toggled it.
     */
    boolean fillWithBotsOf(Player player) {
        // Por defecto se rellena.
        return preferredFillWithBots.getOrDefault(player.getUniqueId(), true);
    }

    /** Pasa al siguiente nivel de bots en el selector. */
    void cycleDifficulty(Player player) {
        // The order of levels is whatever BotDifficulty.next() defines.
        preferredDifficulty.put(player.getUniqueId(), difficultyOf(player).next());
    }

    void toggleFillWithBots(Player player) {
        // The first toggle turns the default true into false.
        preferredFillWithBots.put(player.getUniqueId(), !fillWithBotsOf(player));
    }

    // ---- Entrada a las partidas ----

    /**
     * Mete al jugador en una partida del modo elegido y, si se pide o el modo
     * lo exige, rellena el resto de plazas con bots.
     *
     * @param arenaId   si no es {@code null}, solo vale esa arena: o se entra
     *                  en ella o no se une a ninguna
     */
    public void joinMode(Player player, MatchMode mode, boolean fillWithBots,
                         BotDifficulty difficulty, String arenaId) {
        // The playerIndex check blocks both playing and waiting players, so a player is never in
        // two lobbies. Spectators are not indexed, so isSpectating stops them.
        if (playerIndex.containsKey(player.getUniqueId()) || isSpectating(player)) {
            player.sendMessage(Messages.chat("join.already"));
            return;
        }

        // Algunos modos se juegan siempre con bots.
        boolean withBots = mode.alwaysBots() || fillWithBots;
        // null means no arena fits. The branches below only choose which explanation the player
        // gets.
        ArenaMatch target = findArenaForMode(mode, withBots, arenaId);
        if (target == null) {
            // A named arena that exists but lacks the mode gets the wrong-mode message. A missing
            // arena, and also a named arena that supports the mode but is busy or full, gets the
            // unknown-arena message.
            if (arenaId != null) {
                // Se pidió una arena concreta y no se pudo: se dice por qué.
                ArenaMatch named = matches.get(arenaId);
                if (named != null && !named.arena.supports(mode)) {
                    player.sendMessage(Messages.chat("join.arena-wrong-mode",
                            "arena", arenaId,
                            "mode", Messages.plain("menu.modes." + mode.id())));
                } else {
                    player.sendMessage(Messages.chat("join.unknown-arena", "arena", arenaId));
                }
            } else if (arenasForMode(mode) == 0) {
                player.sendMessage(Messages.chat("join.no-arena-for-mode",
                        "mode", Messages.plain("menu.modes." + mode.id()),
                        "mode_id", mode.id()));
            } else {
                player.sendMessage(Messages.chat("join.none"));
            }
            return;
        }

        // Una sala vacía se estrena con el modo pedido.
        if (target.context.state() == MatchState.WAITING
                && target.context.participants().isEmpty()) {
            // The empty lobby is thrown away and a new ArenaMatch is built with the requested
            // mode. The old instance's event subscriptions stay on its discarded context.
            target = newMatch(target.arena, mode);
            matches.put(target.arena.id(), target);
        }

        // The core can refuse, for example LIMIT_REACHED or INVALID_STATE. playerIndex is only
        // written after success, so a refusal leaves no trace here.
        ActionResult<Void> joined = target.context.join(id(player));
        if (!joined.isSuccess()) {
            player.sendMessage(joinFailure(joined.failureReason()));
            return;
        }
        playerIndex.put(player.getUniqueId(), target.arena.id());
        // The HUD is shown before any bots are added. It is updated after they join, so its first
        // count already includes them.
        target.hud.show(player);

        // Bots fill every remaining seat; see spawnBotsToFill.
        if (withBots) {
            spawnBotsToFill(target, difficulty);
        }
        target.hud.update(target.context, target.system.remainingMillis());
        // The count includes any bots just added, for example "4/4" after one human plus three
        // bots.
        broadcast(target, Messages.chat("join.joined", "player", player.getName(),
                "count", target.context.participants().size(), "max", target.context.rules().maxPlayers()));
        if (withBots) {
            // The bot count in this message is the size of the match's bot map at this moment.
            player.sendMessage(Messages.chat("join.mode-started",
                    "mode", Messages.plain("menu.modes." + mode.id()),
                    "level", Messages.plain("difficulty." + difficulty.id()),
                    "bots", target.bots.size()));
        }
    }

    /** Rellena con bots la sala del jugador mientras siga en la espera. */
    public void fillWithBots(Player player, BotDifficulty difficulty) {
        // Works for any indexed player, not just the one who opened the lobby.
        ArenaMatch match = matchOf(player);
        if (match == null) {
            player.sendMessage(Messages.chat("join.not-playing"));
            return;
        }
        // Only lobby phases accept bots; from STARTING on, the seats are fixed.
        if (match.context.state() != MatchState.WAITING && match.context.state() != MatchState.COUNTDOWN) {
            player.sendMessage(Messages.chat("join.started")); // ya salió.
            return;
        }
        int added = spawnBotsToFill(match, difficulty);
        // Zero means every seat was already taken, or every bot join was refused by the core.
        if (added == 0) {
            player.sendMessage(Messages.chat("join.full"));
            return;
        }
        match.hud.update(match.context, match.system.remainingMillis());
        broadcast(match, Messages.chat("join.bots-added",
                "count", added, "level", Messages.plain("difficulty." + difficulty.id())));
    }

    /**
     * Crea bots hasta llenar el lobby. Se hace por diferencia con el cupo, así
     * que también sirve para rellenar una sala donde ya hay gente.
     */
    private int spawnBotsToFill(ArenaMatch match, BotDifficulty difficulty) {
        // Seats left = max players minus current participants. With max 4 and one human, needed is
        // 3; with a full or overfull room it is zero or less and the loop does not run.
        int needed = match.context.rules().maxPlayers() - match.context.participants().size();
        int added = 0;
        for (int i = 0; i < needed; i++) {
            // The name index comes from how many bots the match already holds: with 0, 1, 2, 3
            // bots the keys are name-1 to name-4, and a fifth bot wraps back to name-1.
            String name = Messages.plain(BOT_NAME_KEYS[match.bots.size() % BOT_NAME_KEYS.length]);
            // The seed is deterministic per match and per loop index: the low 64 bits of the match
            // id XOR 31, 62, 93 and so on, for i = 0, 1, 2.
            long seed = match.context.id().value().getLeastSignificantBits() ^ (31L * (i + 1));
            ArenaMatch.BotEntry bot = match.addBot(name, difficulty, seed);
            // Only bots the core accepted are counted; the return value is that count, not the
            // number of bots created.
            if (match.context.join(bot.id).isSuccess()) {
                added++;
            }
        }
        return added;
    }

    /** Las arenas propias del modo, o todas si el admin no marcó ninguna. */
    int arenasForMode(MatchMode mode) {
        // If any arena in the map is marked with a mode, only arenas marked with exactly this mode
        // count. Example: A marked X and B unmarked: mode Y counts 0 even if B supports it. With
        // no marked arenas, every arena that supports the mode counts.
        boolean anyDedicated = matches.values().stream().anyMatch(m -> m.arena.mode() != null);
        return (int) matches.values().stream()
                .filter(m -> anyDedicated ? m.arena.mode() == mode && m.arena.supports(mode)
                        : m.arena.supports(mode))
                .count();
    }

    /** Cuántas de esas arenas están ahora mismo en la sala de espera. */
    int openArenasForMode(MatchMode mode) {
        // Same filter as arenasForMode, narrowed to lobby phases. Full lobbies are still counted.
        boolean anyDedicated = matches.values().stream().anyMatch(m -> m.arena.mode() != null);
        return (int) matches.values().stream()
                .filter(m -> anyDedicated ? m.arena.mode() == mode && m.arena.supports(mode)
                        : m.arena.supports(mode))
                .filter(m -> m.context.state() == MatchState.WAITING
                        || m.context.state() == MatchState.COUNTDOWN)
                .count();
    }

    /**
     * Search order: a named arena alone; otherwise, when joining without bots, an open lobby of
     * this exact mode with room; then an empty lobby marked with the mode; then, only when no
     * arena is marked, an empty unmarked one.
     */
    private ArenaMatch findArenaForMode(MatchMode mode, boolean withBots, String arenaId) {
        // Con arena fijada la búsqueda se acaba ahí: o está abierta y sirve,
        // o no se entra.
        if (arenaId != null) {
            // With a fixed arena the answer is that arena or nothing; other arenas are never
            // tried.
            ArenaMatch chosen = matches.get(arenaId);
            if (chosen == null || !chosen.arena.supports(mode)) {
                return null;
            }
            // Una sala vacía sirve para cualquier modo que soporte.
            MatchState state = chosen.context.state();
            // An idle empty lobby is accepted for any supported mode, even with bots, because
            // joinMode then rebuilds it with this mode.
            if (state == MatchState.WAITING && chosen.context.participants().isEmpty()) {
                return chosen;
            }
            // Una partida ya abierta solo se sigue si es de este mismo modo,
            // tiene sitio y no se entra con bots.
            if (!withBots
                    && (state == MatchState.WAITING || state == MatchState.COUNTDOWN)
                    && chosen.explicitMode && chosen.context.mode() == mode
                    && chosen.context.participants().size() < chosen.context.rules().maxPlayers()) {
                // Joining a started lobby with bots is refused, because the bots would take the
                // seats the other players are waiting for.
                return chosen;
            }
            // Not empty, not joinable: the named arena cannot be used.
            return null;
        }
        // Sin bots se busca primero una partida abierta de ESTE modo con sitio;
        // con bots basta con una sala vacía.
        boolean anyDedicated = matches.values().stream().anyMatch(m -> m.arena.mode() != null);
        // Only humans-only joins try to share an existing lobby. The match must carry explicitMode
        // and the same mode, support it, and have a free seat.
        if (!withBots) {
            for (ArenaMatch match : matches.values()) {
                // When dedicated arenas exist, unmarked arenas are never shared for any mode.
                if (anyDedicated && match.arena.mode() != mode) {
                    continue;
                }
                MatchState state = match.context.state();
                if ((state == MatchState.WAITING || state == MatchState.COUNTDOWN)
                        && match.explicitMode && match.context.mode() == mode
                        && match.arena.supports(mode)
                        && match.context.participants().size() < match.context.rules().maxPlayers()) {
                    return match;
                }
            }
        }
        // Sala vacía: primero las marcadas con este modo.
        for (ArenaMatch match : matches.values()) {
            if (match.arena.mode() == mode && match.arena.supports(mode)
                    && match.context.state() == MatchState.WAITING
                    && match.context.participants().isEmpty()) {
                return match;
            }
        }
        // Unmarked arenas are only a fallback when no arena in the map carries a mode.
        if (anyDedicated) {
            return null; // hay arenas dedicadas y ninguna de este modo está libre.
        }
        // Sin arenas dedicadas, cualquiera sin marcar que soporte el modo.
        for (ArenaMatch match : matches.values()) {
            // Marked arenas of other modes are skipped even if they support this one.
            if (match.arena.mode() != null) {
                continue;
            }
            if (match.arena.supports(mode)
                    && match.context.state() == MatchState.WAITING
                    && match.context.participants().isEmpty()) {
                return match;
            }
        }
        return null;
    }

    // ---- Comandos de jugador ----

    public void join(Player player, String arenaId) {
        // A simpler path than joinMode: no bots, and the match keeps whatever mode its context
        // already has. The id is used exactly as given. Spectators are refused as in joinMode.
        if (playerIndex.containsKey(player.getUniqueId()) || isSpectating(player)) {
            player.sendMessage(Messages.chat("join.already"));
            return;
        }
        // Without an id, the first lobby in map order with a free seat is taken, whatever its
        // mode.
        ArenaMatch target = arenaId == null ? firstOpenMatch() : matches.get(arenaId);
        if (target == null) {
            player.sendMessage(arenaId == null
                    ? Messages.chat("join.none")
                    : Messages.chat("join.unknown-arena", "arena", arenaId));
            return;
        }
        ActionResult<Void> joined = target.context.join(id(player));
        if (!joined.isSuccess()) {
            player.sendMessage(joinFailure(joined.failureReason()));
            return;
        }
        // Indexed only after the core accepted the join, the same as in joinMode.
        playerIndex.put(player.getUniqueId(), target.arena.id());
        target.hud.show(player);
        target.hud.update(target.context, target.system.remainingMillis());
        broadcast(target, Messages.chat("join.joined", "player", player.getName(),
                "count", target.context.participants().size(), "max", target.context.rules().maxPlayers()));
    }

    public void leave(Player player) {
        // Spectators are never in playerIndex, so they are handled first; otherwise they would get
        // the "not playing" message.
        if (spectators.containsKey(player.getUniqueId())) {
            stopSpectating(player); // salir del modo espectador.
            return;
        }
        ArenaMatch match = matchOf(player);
        if (match == null) {
            player.sendMessage(Messages.chat("join.not-playing"));
            return;
        }
        // The core records a QUIT. release then restores the snapshot, which exists only once the
        // match reached STARTING, and removes the player from the index.
        match.context.leave(id(player), LeaveCause.QUIT);
        release(match, player);
        player.sendMessage(Messages.chat("join.left"));
        // Si la sala se queda sin humanos no tiene sentido aguantar con
        // bots: se les echa y la sala vuelve a la espera.
        if (match.context.state() == MatchState.WAITING || match.context.state() == MatchState.COUNTDOWN) {
            // Only in lobby phases: if no human remains, every bot is removed from the core and
            // the bot map is cleared, so the lobby goes back to empty. Once the match is running,
            // bots stay.
            dropBotsIfNoHuman(match);
        }
    }

    private void dropBotsIfNoHuman(ArenaMatch match) {
        boolean anyHumanLeft = match.context.participants().stream()
                .anyMatch(p -> !match.isBot(p.id()));
        if (!anyHumanLeft && !match.bots.isEmpty()) {
            // The keys are copied because the bot map is cleared right after the loop.
            for (PlayerId botId : new ArrayList<>(match.bots.keySet())) {
                match.context.leave(botId, LeaveCause.QUIT);
            }
            match.bots.clear();
        }
    }

    // ---- Espectador ----

    /** Arena y snapshot de un espectador, para devolvérselo tal cual. */
    private record Spectator(String arenaId, PlayerSnapshot snapshot) { }

    /** Estado de una arena para el tablón del menú. */
    public record ArenaStatus(MatchState state, int players, int maxPlayers, int spectators) { }

    /** Estado en vivo de una arena, o vacío si no existe. */
    public Optional<ArenaStatus> statusOf(String arenaId) {
        // The id is lower-cased with Locale.ROOT before the lookup, unlike join and forceStart,
        // which use it as given.
        ArenaMatch match = arenaId == null ? null : matches.get(arenaId.toLowerCase(Locale.ROOT));
        if (match == null) {
            return Optional.empty();
        }
        return Optional.of(new ArenaStatus(match.context.state(),
                match.context.participants().size(), match.context.rules().maxPlayers(),
                spectatorCount(match.arena.id())));
    }

    public boolean isSpectating(Player player) {
        // Only presence in the spectators map counts, not the player's game mode.
        return spectators.containsKey(player.getUniqueId());
    }

    /** Cuántos miran la partida de una arena (para el tablón). */
    public int spectatorCount(String arenaId) {
        // A linear scan over all spectators, filtered by exact arena id.
        return (int) spectators.values().stream().filter(s -> s.arenaId().equals(arenaId)).count();
    }

    /**
     * Pone al jugador en espectador. Sin arena, elige la primera con
     * partida en curso.
     */
    public void spectate(Player player, String arenaId) {
        // Lobby and in-match players are refused, as are existing spectators, so a player holds at
        // most one saved snapshot.
        UUID uuid = player.getUniqueId();
        if (playerIndex.containsKey(uuid)) {
            player.sendMessage(Messages.chat("join.already"));
            return;
        }
        if (spectators.containsKey(uuid)) {
            player.sendMessage(Messages.chat("spectate.already"));
            return;
        }

        ArenaMatch target = null;
        if (arenaId == null) {
            // Without an id, the first match in map order that is STARTING or RUNNING is watched.
            for (ArenaMatch candidate : matches.values()) {
                if (isLive(candidate)) {
                    target = candidate;
                    break;
                }
            }
        } else {
            // Lower-cased as in statusOf. An unknown id stops here with its own message, before
            // the live check.
            target = matches.get(arenaId.toLowerCase(Locale.ROOT));
            if (target == null) {
                player.sendMessage(Messages.chat("join.unknown-arena", "arena", arenaId));
                return;
            }
        }
        // null here means no live match was found when no id was given.
        if (target == null || !isLive(target)) {
            player.sendMessage(Messages.chat("spectate.not-running"));
            return;
        }

        // El snapshot va también a disco, para devolvérselo aunque el servidor caiga.
        PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
        // Written to disk before the player's mode changes, so a crash afterwards can still
        // restore them through handleJoin.
        snapshotStore.save(uuid, snapshot);
        spectators.put(uuid, new Spectator(target.arena.id(), snapshot));

        // The snapshot is taken before this, so restoring it brings back the previous game mode.
        player.setGameMode(GameMode.SPECTATOR); // atraviesa paredes y no agarra nada.
        // Placed four blocks above the arena's market point.
        player.teleport(target.arena.location(target.arena.settings().market()).add(0, 4, 0));
        player.sendMessage(Messages.chat("spectate.started", "arena", target.arena.id()));
    }

    public void stopSpectating(Player player) {
        // The reply only says whether the player was a spectator; restoreSpectator does the work.
        if (restoreSpectator(player)) {
            player.sendMessage(Messages.chat("spectate.stopped"));
        } else {
            player.sendMessage(Messages.chat("join.not-playing"));
        }
    }

    /** Devuelve al espectador su inventario y modo. */
    private boolean restoreSpectator(Player player) {
        // Removing the entry first makes a second call return false instead of restoring twice.
        Spectator spectator = spectators.remove(player.getUniqueId());
        if (spectator == null) {
            return false;
        }
        music.stop(player);
        spectator.snapshot().restore(player);
        // The disk copy is deleted only after the in-memory snapshot has been applied.
        snapshotStore.delete(player.getUniqueId());
        return true;
    }

    /** Saca a todos los espectadores de una partida que se acaba. */
    private void releaseSpectators(String arenaId) {
        // The keys are copied because restoreSpectator removes entries during the loop.
        for (UUID uuid : new ArrayList<>(spectators.keySet())) {
            if (!spectators.get(uuid).arenaId().equals(arenaId)) {
                continue;
            }
            // Online spectators are restored at once. Offline ones have their snapshot moved to
            // pendingRestores for handleJoin; the disk copy is kept as a second path.
            Player player = server.getPlayer(uuid);
            if (player != null) {
                restoreSpectator(player);
                player.sendMessage(Messages.chat("spectate.ended"));
            } else {
                Spectator gone = spectators.remove(uuid);
                pendingRestores.put(uuid, gone.snapshot());
            }
        }
    }

    private static boolean isLive(ArenaMatch match) {
        // COUNTDOWN is not live, so a match cannot be watched before it starts.
        MatchState state = match.context.state();
        return state == MatchState.STARTING || state == MatchState.RUNNING;
    }

    /**
     * Tira las preferencias y avisos guardados de un jugador, salvo que siga
     * en una partida.
     */
    private void forget(Player player) {
        // Players still indexed keep their preferences, so a reconnecting player finds them again.
        if (playerIndex.containsKey(player.getUniqueId())) {
            return; // sigue jugando.
        }
        UUID uuid = player.getUniqueId();
        preferredDifficulty.remove(uuid);
        preferredFillWithBots.remove(uuid);
        fullWarnings.remove(uuid);
        // Cached stats are dropped along with the preferences.
        recorder.forget(uuid);
    }

    public void handleQuit(Player player) {
        // The finally block runs for every quit: spectators, players and people who never joined.
        try {
            // The spectator is restored while still online, so the snapshot is applied during the
            // quit itself and not left pending.
            if (spectators.containsKey(player.getUniqueId())) {
                restoreSpectator(player);
                return;
            }
            // Does nothing when the player is not indexed.
            quit(player);
        } finally {
            // También para quien nunca se unió a una partida.
            music.forget(player.getUniqueId());
            forget(player);
        }
    }

    private void quit(Player player) {
        // A match that no longer holds the player's arena id is treated the same as no match.
        ArenaMatch match = matchOf(player);
        if (match == null) {
            return;
        }
        match.hud.hide(player);
        MatchState state = match.context.state();
        // In lobby phases a quit is a plain leave: the player is unindexed and cannot come back to
        // that lobby.
        if (state == MatchState.WAITING || state == MatchState.COUNTDOWN) {
            match.context.leave(id(player), LeaveCause.QUIT);
            playerIndex.remove(player.getUniqueId());
            // As in leave: with no human left, the bots go and the lobby is empty again.
            dropBotsIfNoHuman(match);
        } else {
            // Only players with a snapshot get their inventory cleared: the items they carry
            // belong to the match, and their own items live in the snapshot.
            if (match.snapshots.containsKey(player.getUniqueId())) {
                // El inventario actual es de la partida; el suyo está en el snapshot.
                player.getInventory().clear();
            }
            // The index is kept so that handleJoin can find the match and try rejoin.
            match.context.leave(id(player), LeaveCause.DISCONNECT);
        }
    }

    /**
     * Order: stats load, then pending in-memory restore, then the disk snapshot for players not in
     * any match, then rejoin for players who are.
     */
    public void handleJoin(Player player) {
        recorder.load(player.getUniqueId());
        PlayerSnapshot pending = pendingRestores.remove(player.getUniqueId());
        // The disk copy is read only when the player is not indexed. An indexed player's match
        // still needs its in-memory snapshot, and that path also deletes the disk copy when it
        // runs.
        if (pending == null && matchOf(player) == null) {
            pending = snapshotStore.load(player.getUniqueId()).orElse(null);
        }
        if (pending != null) {
            // La partida terminó mientras estaba fuera: se le devuelve su
            // inventario y su modo.
            pending.restore(player);
            // Whichever source supplied the snapshot, the disk copy is removed so it is not
            // applied again on the next login.
            snapshotStore.delete(player.getUniqueId());
            player.sendMessage(Messages.chat("join.ended-away"));
            return;
        }
        ArenaMatch match = matchOf(player);
        if (match == null) {
            return;
        }
        // Rejoin places the player at the spawn of the plot given in enterArena. If the core
        // refuses, release restores their own state and unindexes them.
        if (match.context.rejoin(id(player)).isSuccess()) {
            match.hud.show(player);
            match.plotOf(id(player)).ifPresent(plot -> player.teleport(match.arena.plotSpawn(plot)));
            player.sendMessage(Messages.chat("join.back"));
        } else {
            release(match, player); // ya no puede volver a la partida.
            player.sendMessage(Messages.chat("join.too-late"));
        }
    }

    // ---- Interacción con el mundo (entidades etiquetadas) ----

    public boolean handleEntityClick(Player player, Entity entity) {
        // The return value only says whether the entity carries a match tag. Untagged entities get
        // false; every tagged one gets true, even when ignored.
        Optional<String> matchId = tags.matchOf(entity);
        if (matchId.isEmpty()) {
            return false;
        }
        ArenaMatch match = matchOf(player);
        // The click is accepted only from an active player of the same match, in the same world,
        // within 6 blocks (36 squared).
        if (match == null
                || !match.context.id().toString().equals(matchId.get())
                || !entity.getWorld().equals(player.getWorld())
                || player.getLocation().distanceSquared(entity.getLocation()) > MAX_REACH_SQUARED
                || !isPlaying(player)) {
            return true; // entidad ajena: se ignora, pero el click no debe cruzar.
        }
        // Missing tags become empty strings and fall into the default branch, which does nothing.
        String kind = tags.kindOf(entity).orElse("");
        String ref = tags.refOf(entity).orElse("");
        switch (kind) {
            // The ref is parsed as a collectible id; text that is not a number is ignored without
            // feedback.
            case "product" -> parseLong(ref).ifPresent(collectible -> collect(player, match, collectible));
            case "market" -> {
                Effects.menuClick(player);
                menus.openMarket(player, match);
            }
            case "machine" -> parseLong(ref).ifPresent(machine -> useMachine(player, match, machine));
            // Feeders and storage carry their owner's UUID as the ref; anyone else gets "not
            // yours".
            case "feeder", "storage" -> {
                if (!player.getUniqueId().toString().equals(ref)) {
                    Effects.error(player);
                    player.sendActionBar(Messages.chat("farm.not-yours"));
                } else if ("feeder".equals(kind)) {
                    Effects.menuClick(player);
                    match.plotOf(id(player)).ifPresent(plot -> menus.openFarm(player, match, plot));
                } else {
                    Effects.menuClick(player);
                    match.plotOf(id(player)).ifPresent(plot -> menus.openStorage(player, match, plot));
                }
            }
            default -> { }
        }
        return true;
    }

    private void collect(Player player, ArenaMatch match, long ref) {
        // The core decides ownership and capacity; this method only maps the outcome to feedback.
        ActionResult<Collectible> collected = match.actions.collect(id(player), new CollectibleId(ref));
        if (collected.isSuccess()) {
            showCollected(player, match, collected.value());
            return;
        }
        // Only a full backpack and wrong ownership are reported; any other failure is ignored
        // without feedback.
        switch (collected.failureReason()) {
            case INVENTORY_FULL -> {
                Effects.error(player);
                player.sendActionBar(Messages.chat("farm.backpack-full"));
            }
            case NOT_OWNER -> {
                Effects.error(player);
                player.sendActionBar(Messages.chat("farm.not-yours"));
            }
            default -> { }
        }
    }

    /** Sonido, actionbar con la mochila y sidebar: lo comparten todas las vías. */
    private void showCollected(Player player, ArenaMatch match, Collectible item) {
        Effects.collect(player);
        // Read after the core has stored the item, so "used" already includes it.
        GoodsContainer backpack = match.context.inventory().container(id(player), ContainerKind.CARRIED);
        // Si esta recogida completó un pedido, se avisa de eso en vez del
        // simple recuento de la mochila.
        if (!notifyReadyOrders(match, player)) {
            // The backpack count shows only when no newly ready order took the action bar.
            player.sendActionBar(Messages.chat("farm.collected",
                    "product", productName(item.product().value()),
                    "used", backpack.used(), "capacity", backpack.capacity()));
        }
        refreshSidebar(match, player);
    }

    private void useMachine(Player player, ArenaMatch match, long ref) {
        // Refs below 1, including the 0 and negative values that parseLong may produce, are
        // ignored.
        if (ref < 1) {
            return;
        }
        PlayerId owner = id(player);
        ProducerId machineId = new ProducerId(ref);
        // The lookup is scoped to the clicking player, so an empty result means the machine
        // belongs to someone else.
        Optional<Machine> found = match.context.production().machine(owner, machineId);
        if (found.isEmpty()) {
            // Máquina de otro jugador.
            Effects.error(player);
            player.sendActionBar(Messages.chat("farm.not-yours"));
            return;
        }
        String input = productName(found.get().def().input().value());
        String output = productName(found.get().def().output().value());
        // One click either collects or loads. A machine holding 2 outputs is collected; one with 0
        // is loaded from the backpack.
        boolean ready = found.get().output() > 0;
        ActionResult<Integer> done = ready
                ? match.actions.collectMachine(owner, machineId)
                : match.actions.loadMachine(owner, machineId);
        if (done.isSuccess()) {
            if (ready) {
                Effects.machineCollect(player);
                if (!notifyReadyOrders(match, player)) {
                    player.sendActionBar(Messages.chat("farm.machine-collected",
                            "count", done.value(), "output", output));
                }
            } else {
                Effects.machineLoad(player);
                player.sendActionBar(Messages.chat("farm.machine-loaded",
                        "count", done.value(), "input", input));
            }
            // Synced here because the machine's state changed between the per-second syncs.
            match.renderer.sync(); // el render refleja la carga de la máquina.
            refreshSidebar(match, player);
            return;
        }
        switch (done.failureReason()) {
            case INVENTORY_FULL -> {
                Effects.error(player);
                // A full inventory means the backpack when collecting and the machine itself when
                // loading.
                player.sendActionBar(Messages.chat(ready ? "farm.backpack-full" : "farm.machine-full"));
            }
            case INSUFFICIENT_GOODS -> {
                Effects.error(player);
                player.sendActionBar(Messages.chat("farm.machine-nothing", "input", input));
            }
            default -> { }
        }
    }

    /**
     * Avisa UNA vez por pedido listo para entregar. Devuelve {@code true} si
     * hubo aviso nuevo en la actionbar.
     */
    boolean notifyReadyOrders(ArenaMatch match, Player player) {
        // Only while RUNNING; lobby and ending phases never notify.
        if (match.context.state() != MatchState.RUNNING) {
            return false;
        }
        List<Contract> ready = MatchHud.readyContracts(match.context, id(player));
        if (ready.isEmpty()) {
            return false;
        }
        // One set per player per match, holding the contracts already announced.
        // forgetContractNotice and cleanUp remove entries.
        Set<ContractId> seen = match.notifiedReady.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>());
        Contract newlyReady = null;
        for (Contract contract : ready) {
            // Every ready contract is marked seen, but only the last newly added one is shown.
            // With ready [A, B] and A already seen, B is shown; with both new, B is shown and A is
            // marked without a message.
            if (seen.add(contract.id())) {
                newlyReady = contract;
            }
        }
        if (newlyReady == null) {
            return false; // nada nuevo; no machacar la actionbar a cada vuelta.
        }
        Effects.contractReady(player);
        player.sendActionBar(Messages.chat("contract.ready-actionbar",
                "amount", newlyReady.def().amount(),
                "product", Messages.plainProduct(newlyReady.def().product().value())));
        return true;
    }

    /** Difiere la tarea al siguiente tick del servidor. */
    void nextTick(Runnable task) {
        // Runs on the main thread during a later tick, through the Bukkit scheduler.
        server.getScheduler().runTask(plugin, task);
    }

    /** Repinta al momento el sidebar y la mochila de un jugador. */
    void refreshSidebar(ArenaMatch match, Player player) {
        // The same work updateSidebars does every second, done at once for a single player after
        // an action.
        List<ScoreBreakdown> ranked = Scoring.rank(match.context);
        match.hud.updateSidebar(player, match.context, topRanking(match, ranked),
                Scoring.rankTeams(match.context, ranked));
        BackpackView.show(player, match.context.inventory().container(id(player), ContainerKind.CARRIED),
                integrations);
    }

    /** Líneas actuales del sidebar del jugador. */
    List<String> sidebarLines(Player player) {
        ArenaMatch match = matchOf(player);
        // Empty for players who are not indexed.
        return match == null ? List.of() : match.hud.sidebarLines(player);
    }

    // ---- Operaciones administrativas ----

    public ActionResult<Void> forceStart(String arenaId) {
        // During COUNTDOWN the rest of the countdown is skipped: prepare, then start, and a failed
        // prepare is returned as is. In any other state the core decides whether a countdown may
        // begin.
        ArenaMatch match = matches.get(arenaId);
        if (match == null) {
            return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
        }
        if (match.context.state() == MatchState.COUNTDOWN) {
            ActionResult<Void> prepared = match.context.prepare();
            return prepared.isSuccess() ? match.context.start() : prepared;
        }
        return match.context.startCountdown();
    }

    public ActionResult<Void> forceStop(String arenaId) {
        // Stopping during the countdown only cancels it. A started match is finished with
        // ADMIN_STOP and ended, and the result of end is returned. Because the cause is not
        // TIME_UP, announceResults gives no rewards.
        ArenaMatch match = matches.get(arenaId);
        if (match == null) {
            return ActionResult.failure(FailureReason.UNKNOWN_TARGET);
        }
        return switch (match.context.state()) {
            case COUNTDOWN -> match.context.cancelCountdown();
            case STARTING, RUNNING -> {
                match.context.finish(FinishCause.ADMIN_STOP);
                yield match.context.end();
            }
            default -> ActionResult.failure(FailureReason.INVALID_STATE);
        };
    }

    /** true si el servidor ya empezó alguna partida. */
    public boolean anyMatchStarted() {
        // Once true, it stays true for the life of this manager.
        return anyMatchStarted;
    }

    // ---- Reloj de cada tick ----

    /**
     * Se llama cada tick: anima las réplicas y, cada
     * {@link #PROXIMITY_EVERY_TICKS} ticks, recoge por proximidad y mueve los
     * bots de las partidas en curso.
     */
    public void animate() {
        // True on calls 4, 8, 12 and so on: about five times a second at 20 ticks per second.
        boolean stepTick = ++animationTicks % PROXIMITY_EVERY_TICKS == 0;
        for (ArenaMatch match : matches.values()) {
            // Replicas and animations advance every tick for every match, whatever its state.
            match.renderer.animate();
            match.animations.tick();
            // Collection and bot movement only happen while RUNNING.
            if (stepTick && match.context.state() == MatchState.RUNNING) {
                collectNearby(match);
                stepBots(match);
            }
        }
    }

    /** Da un paso a cada bot de la sala sobre la sala de máquinas de su plot. */
    private void stepBots(ArenaMatch match) {
        // Returns early when the match has no bots.
        if (match.bots.isEmpty()) {
            return;
        }
        for (ArenaMatch.BotEntry bot : match.bots.values()) {
            // A bot without a plot is stepped against plot 0.
            int plot = match.plotOf(bot.id).orElse(0);
            // El tablero fresco cada vez: un destino que se agota a media
            // caminata no debe arrastrarla hasta su final.
            // The activity is stored on the bot entry and replaced on every step.
            bot.activity = bot.brain.step(match.machineRoom(plot));
        }
    }

    /** Último aviso de mochila llena por jugador: para no repetirlo cada vuelta. */
    private final Map<UUID, Long> fullWarnings = new HashMap<>();

    /** Tiempo mínimo entre avisos de mochila llena. */
    private static final long FULL_WARNING_MILLIS = 5_000L;

    /** Último nivel de bots que cada uno dejó elegido. */
    private final Map<UUID, BotDifficulty> preferredDifficulty = new HashMap<>();

    /** Si rellena o no con bots. Por defecto sí. */
    private final Map<UUID, Boolean> preferredFillWithBots = new HashMap<>();

    /**
     * Proximidad: si un jugador tiene la mejora, recoge solo los productos
     * que tiene a su alcance.
     */
    private void collectNearby(ArenaMatch match) {
        // Proximity collection needs the PROXIMITY upgrade to be defined in the catalog at all;
        // without it the whole pass is skipped.
        Optional<UpgradeDef> upgrade = match.context.catalog().upgrade(UpgradeType.PROXIMITY);
        if (upgrade.isEmpty()) {
            return;
        }
        // Squared once so it can be compared with distanceSquared. A radius of 3 gives 9, so
        // products within 3 blocks qualify.
        double reach = upgrade.get().radius() * upgrade.get().radius();
        for (Participant participant : match.context.participants()) {
            PlayerId owner = participant.id();
            // Participants with no online Player are skipped, as are those without the upgrade or
            // not actively playing.
            Player player = server.getPlayer(owner.value());
            if (player == null || !match.context.upgrades().has(owner, UpgradeType.PROXIMITY)
                    || !isPlaying(player)) {
                continue;
            }
            // Primero se comprueba la distancia, y solo entonces se intenta recoger.
            for (Collectible item : List.copyOf(match.context.collection().visibleFor(owner))) {
                // Only the first rendered replica of a product is tested. A product with no
                // replica is never in reach.
                if (!isNear(player, match.renderer.productEntities(item.id()), reach)) {
                    continue;
                }
                // Collection goes through the core action, which still checks ownership and
                // capacity.
                ActionResult<Collectible> collected = match.actions.collectNearby(owner, item.id());
                if (collected.isSuccess()) {
                    showCollected(player, match, collected.value());
                } else if (collected.failureReason() == FailureReason.INVENTORY_FULL) {
                    // Se reintenta en cada vuelta: avisar una vez cada poco basta.
                    long now = match.context.clock().nowMillis();
                    // The warning is suppressed within 5000 ms of the last one: last 10_000, now
                    // 13_000 is silent; now 15_000 warns again. If the clock went backwards (now <
                    // last), it warns at once and resets the stamp. Either way the loop stops for
                    // this player, because every further item would fail the same way.
                    Long last = fullWarnings.get(owner.value());
                    if (last != null && now - last < FULL_WARNING_MILLIS && now >= last) {
                        break;
                    }
                    fullWarnings.put(owner.value(), now);
                    Effects.warning(player);
                    player.sendActionBar(Messages.chat("farm.backpack-full"));
                    break;
                }
            }
        }
    }

    /** Si la primera réplica del producto está en el mundo del jugador y a su alcance. */
    private static boolean isNear(Player player, List<Entity> entities, double reachSquared) {
        // Both the world and the squared distance must match; a replica in another world is never
        // in reach.
        return !entities.isEmpty() && entities.get(0).getWorld().equals(player.getWorld())
                && player.getLocation().distanceSquared(entities.get(0).getLocation()) <= reachSquared;
    }

    /**
     * Cierra el menú de quien lo tenga abierto en el siguiente tick: el cierre
     * no se puede hacer desde dentro de la acción que lo dispara.
     */
    void closeMenuSoon(Player player) {
        // The scheduler runs this on a later tick. By then the menu may already be closed, hence
        // the check.
        server.getScheduler().runTask(plugin, () -> {
            if (Menu.isOpen(player)) {
                player.closeInventory();
            }
        });
    }

    // ---- Reloj de cada segundo ----

    public void tickSecond() {
        // The values are copied because a state change inside system.tick can reach RESETTING,
        // which puts a new match into the map while this loop is running.
        for (ArenaMatch match : new ArrayList<>(matches.values())) {
            match.system.tick();
            // Si el tick cerró la partida y su arena ya tiene otra instancia,
            // esta no se sigue tickeando.
            ArenaMatch current = matches.get(match.arena.id());
            // A match replaced during its own tick is dropped here; the new instance is first
            // ticked on the next second.
            if (current != match) {
                continue;
            }
            // Order within the second: farms, stats, render sync, HUD, countdown sounds, sidebars,
            // music.
            match.farms.tick();
            recorder.tick(match);
            match.renderer.sync();
            // Read once, so the HUD, the countdown sounds and the music all use the same value.
            long remaining = match.system.remainingMillis();
            match.hud.update(match.context, remaining);
            tickCountdownCues(match, remaining);
            updateSidebars(match);
            tickMusic(match, remaining);
        }
    }

    /** Música por jugador según los segundos que quedan de partida. */
    private void tickMusic(ArenaMatch match, long remainingMillis) {
        // Music only plays while RUNNING.
        if (match.context.state() != MatchState.RUNNING) {
            return;
        }
        // Rounded up: 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms gives 2 s, 0 gives 0.
        long left = (remainingMillis + 999L) / 1000L;
        eachListener(match, player -> music.tick(player, left));
    }

    /** Válido por igual para jugadores y espectadores de la partida. */
    private void eachListener(ArenaMatch match, Consumer<Player> action) {
        // Participants first, then online spectators of this arena. Lobby players who left are not
        // indexed and are skipped.
        eachOnline(match, action);
        spectators.forEach((uuid, spectator) -> {
            Player player = server.getPlayer(uuid);
            if (player != null && spectator.arenaId().equals(match.arena.id())) {
                action.accept(player);
            }
        });
    }

    /** Cuenta atrás audible (5…1) durante la cuenta previa al inicio. */
    private void tickCountdownCues(ArenaMatch match, long remainingMillis) {
        // The reset to -1 outside the countdown lets the next countdown sound its 5 again.
        if (match.context.state() != MatchState.COUNTDOWN || remainingMillis <= 0L) {
            match.lastCountdownSecond = -1L;
            return;
        }
        // Rounded up as in tickMusic: 4200 ms gives 5. The stored second stops a repeat if two
        // ticks round to the same value.
        long sec = (remainingMillis + 999L) / 1000L;
        if (sec <= 5 && sec != match.lastCountdownSecond) {
            match.lastCountdownSecond = sec;
            for (Participant participant : match.context.participants()) {
                Player player = server.getPlayer(participant.id().value());
                // Bots and unindexed participants get no sound.
                if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                    Effects.countdownTick(player, sec);
                }
            }
        }
    }

    // ---- Shutdown ----

    public void shutdown() {
        // The flag is set before ending matches, so their RESETTING handlers do not recreate them.
        // cleanUp then runs for every match, including idle lobbies that never reached RESETTING.
        shuttingDown = true;
        for (ArenaMatch match : new ArrayList<>(matches.values())) {
            MatchState state = match.context.state();
            if (state == MatchState.STARTING || state == MatchState.RUNNING) {
                match.context.finish(FinishCause.ADMIN_STOP);
                match.context.end();
            }
            cleanUp(match);
        }
        // The map is emptied, then tagged entities are swept across all server worlds.
        matches.clear();
        // Barrido final por seguridad (entidades etiquetadas huérfanas).
        sweeper.sweep(server.getWorlds());
    }

    // ---- Internos ----

    /** Partida nueva con el modo que tenga marcado la arena (o ninguno). */
    private ArenaMatch newMatch(Arena arena) {
        // The arena's marked mode may be null, meaning an unmarked arena.
        return newMatch(arena, arena.mode());
    }

    /** Partida nueva en una arena con el modo indicado. */
    private ArenaMatch newMatch(Arena arena, MatchMode mode) {
        // Every handler below captures this instance, so events from a match that was later
        // replaced still act on their own match. warnOutOfFood is passed as a callback.
        ArenaMatch match = new ArenaMatch(arena, settings, time, gameLogger, tags,
                this::warnOutOfFood, integrations, mode);
        match.context.events().subscribe(MatchEvents.MatchStateChanged.class,
                e -> onStateChanged(match, e.to()));
        match.context.events().subscribe(GameEvents.GameEventStarted.class,
                e -> announceEvent(match, e.event()));
        match.context.events().subscribe(GameEvents.GameEventEnded.class,
                e -> broadcast(match, Messages.chat("event.ended",
                        "name", Messages.event(e.event().key()))));
        // Every indexed online participant gets the chat line and the price-change effect.
        match.context.events().subscribe(GameEvents.PricesChanged.class, e -> {
            broadcast(match, Messages.chat("event.prices-changed"));
            eachOnline(match, Effects::pricesChanged);
        });
        match.context.events().subscribe(GameEvents.StageReached.class,
                e -> announceStage(match, e.stage()));
        match.context.events().subscribe(ContractEvents.ContractOffered.class,
                e -> announceOffer(match, e.contract()));
        // Clearing the seen-state first lets a later contract with the same id be announced again.
        match.context.events().subscribe(ContractEvents.ContractExpired.class,
                e -> {
                    forgetContractNotice(match, e.contract().id());
                    announceExpiry(match, e.contract());
                });
        match.context.events().subscribe(ContractEvents.ContractCompleted.class,
                e -> {
                    // Se acabó: si alguna vez volviera a existir igual, se avisa como nuevo.
                    forgetContractNotice(match, e.contract().id());
                    // When a global contract is claimed, everyone except the claimer hears the
                    // price-change effect; the claimer only gets the chat line.
                    if (e.contract().global()) {
                        broadcast(match, Messages.chat("contract.global-claimed",
                                "player", nameOf(match, e.player())));
                        // Los demás oyen el aviso de cambio de precios.
                        eachOnline(match, p -> {
                            if (!p.getUniqueId().equals(e.player().value())) {
                                Effects.pricesChanged(p);
                            }
                        });
                    }
                });
        // Batch completion is only shown to an indexed online owner.
        match.context.events().subscribe(ProductionEvents.BatchCompleted.class, e -> {
            Player player = server.getPlayer(e.player().value());
            if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                Effects.batchReady(player);
                player.sendActionBar(Messages.chat("farm.machine-ready-bar",
                        "output", Messages.plainProduct(e.output().value())));
            }
        });
        return match;
    }

    /** El pedido vuelve a ser noticia, si alguna vez vuelve a existir. */
    private static void forgetContractNotice(ArenaMatch match, ContractId id) {
        // Removes the id from every player's set in this match.
        match.notifiedReady.values().forEach(set -> set.remove(id));
    }

    /** Ejecuta la acción para cada participante conectado y aún en la partida. */
    private void eachOnline(ArenaMatch match, Consumer<Player> action) {
        // Both online and indexed are required, so bots and players who were released are skipped.
        for (Participant participant : match.context.participants()) {
            Player player = server.getPlayer(participant.id().value());
            if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                action.accept(player);
            }
        }
    }

    /**
     * The description key follows the target name in lower case. Seconds use integer division:
     * 90_500 ms shows 90.
     */
    private void announceEvent(ArenaMatch match, EventDef event) {
        // El producto solo tiene sentido en eventos de precio de venta.
        String subject = event.target() == ModifierTarget.SELL_PRICE
                ? productName(event.targetKey()) : "";
        // For targets other than sell price, the product value is an empty string.
        String description = Messages.plain(
                "event.description." + event.target().name().toLowerCase(Locale.ROOT),
                "product", subject,
                "percent", event.percent());
        broadcast(match, Messages.chat("event.started",
                "name", Messages.event(event.key()),
                "description", description,
                "seconds", event.durationMillis() / 1000L));
        eachOnline(match, player -> {
            Effects.eventStarted(player);
            player.showTitle(Title.title(
                    Messages.text("event.title", "name", Messages.event(event.key())),
                    Component.text(description),
                    BRIEF_TITLE));
        });
    }

    /**
     * Unlock references are sorted and translated. "machine:packer" splits into machine and
     * packer, giving machine.packer; any other prefix maps its second part to menu.upgrades. Each
     * reference must contain a colon, since parts[1] is read unconditionally.
     */
    private void announceStage(ArenaMatch match, StageDef stage) {
        // Las referencias son «machine:x» o de mejoras: se traducen a un
        // nombre legible en vez de mostrarlas tal cual.
        List<String> names = stage.unlocks().stream().sorted()
                .map(reference -> {
                    String[] parts = reference.split(":", 2);
                    return "machine".equals(parts[0])
                            ? Messages.plain("machine." + parts[1])
                            : Messages.plain("menu.upgrades." + parts[1]);
                })
                .toList();
        // An empty unlock list gives an empty string.
        String joined = String.join(", ", names);
        // El packer tiene su propio mensaje.
        boolean unlocksPacker = stage.unlocks().contains("machine:packer");
        // Unlocking the packer switches to a dedicated message key; the action bar is the same in
        // both cases.
        broadcast(match, Messages.chat(
                unlocksPacker ? "stage.reached-packer" : "stage.reached", "names", joined));
        eachOnline(match, player -> {
            Effects.stageReached(player);
            player.sendActionBar(Messages.chat("stage.actionbar", "names", joined));
        });
    }

    /** Avisa al dueño de un pedido nuevo (o a todos, si es global). */
    private void announceOffer(ArenaMatch match, Contract contract) {
        // The reward is computed by the core actions, not read from the contract definition.
        String product = productName(contract.def().product().value());
        // The same variables array feeds the global and the personal chat messages.
        long reward = match.actions.contractReward(contract).amount();
        Object[] variables = {"amount", contract.def().amount(),
                "product", product, "reward", reward,
                "seconds", contract.def().durationMillis() / 1000L};
        // For a global contract, each player is checked at once, since some may already hold
        // enough goods.
        if (contract.global()) {
            broadcast(match, Messages.chat("contract.global-offered", variables));
            eachOnline(match, player -> {
                Effects.globalContractOffered(player);
                player.showTitle(Title.title(
                        Messages.text("contract.global-title"),
                        Messages.text("contract.global-subtitle",
                                "amount", contract.def().amount(),
                                "product", Messages.plainProduct(contract.def().product().value()),
                                "reward", reward),
                        BRIEF_TITLE));
                notifyReadyOrders(match, player);
            });
        } else {
            // A personal contract must have an owner; orElseThrow fails otherwise.
            PlayerId ownerId = contract.owner().orElseThrow();
            tell(ownerId, Messages.chat("contract.offered", variables));
            Player player = server.getPlayer(ownerId.value());
            if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                Effects.contractOffered(player);
                // The offer text is skipped when a newly ready order already took the action bar.
                if (!notifyReadyOrders(match, player)) {
                    player.sendActionBar(Messages.chat("contract.offered-actionbar",
                            "amount", contract.def().amount(),
                            "product", Messages.plainProduct(contract.def().product().value()),
                            "reward", reward));
                }
            }
        }
    }

    /**
     * Global expiry is broadcast to everyone; personal expiry goes only to the owner.
     */
    private void announceExpiry(ArenaMatch match, Contract contract) {
        if (contract.global()) {
            broadcast(match, Messages.chat("contract.global-expired"));
        } else {
            tell(contract.owner().orElseThrow(), Messages.chat("contract.expired",
                    "amount", contract.def().amount(),
                    "product", productName(contract.def().product().value())));
        }
    }

    /** Mensaje de un contrato personal al jugador que lo lleva. */
    private void tell(PlayerId id, Component message) {
        // Silently dropped when the owner is offline or no longer indexed.
        Player player = server.getPlayer(id.value());
        if (player != null && playerIndex.containsKey(player.getUniqueId())) {
            player.sendMessage(message);
        }
    }

    /** Nombre legible de un jugador o bot de la partida. */
    private String nameOf(ArenaMatch match, PlayerId id) {
        // Bot names come first; then an online player's name; otherwise the PlayerId's string
        // form.
        Optional<String> bot = match.botName(id);
        if (bot.isPresent()) {
            return bot.get();
        }
        Player player = server.getPlayer(id.value());
        return player != null ? player.getName() : id.toString();
    }

    /**
     * Reparte las recompensas por puesto a los jugadores humanos que no
     * abandonaron la partida.
     */
    private void giveRewards(ArenaMatch match, MatchResult result) {
        // Position counts every ranked entry, bots and forfeited humans included. With a ranking
        // of bot then human, the human is paid for position 2.
        int position = 1;
        for (ScoreBreakdown score : result.ranking()) {
            if (match.isBot(score.player())) {
                position++;
                continue; // los bots no cobran.
            }
            if (score.status() != ParticipantStatus.FORFEITED) {
                // Uses the offline player, so humans who disconnected without forfeiting are still
                // rewarded.
                integrations.reward(server.getOfflinePlayer(score.player().value()),
                        position, score.total());
            }
            position++;
        }
    }

    /** Valor de un placeholder para el jugador, o vacío si la clave no existe. */
    public Optional<String> placeholder(UUID uuid, String key) {
        // Match-based keys read the player's current match. Stats keys come from the recorder
        // cache, match or not. Unknown keys map to null, so the result is empty.
        String arenaId = playerIndex.get(uuid);
        ArenaMatch match = arenaId == null ? null : matches.get(arenaId);
        PlayerId id = new PlayerId(uuid);
        // Farm keys need a feeder in production, so lobby players get empty strings for them.
        boolean farm = match != null && match.context.production().feeder(id).isPresent();
        return Optional.ofNullable(switch (key) {
            // Returns "" instead of empty, so a known key always yields a value.
            case "arena" -> match == null ? "" : arenaId;
            case "state" -> match == null ? "" : match.context.state().name();
            case "time" -> match == null ? ""
                    : Long.toString(Math.max(0, (match.system.remainingMillis() + 999) / 1000));
            case "coins" -> farm ? Long.toString(match.context.economy().balanceOf(id).amount()) : "";
            case "backpack" -> farm ? Integer.toString(match.context.inventory()
                    .container(id, ContainerKind.CARRIED).used()) : "";
            case "storage" -> farm ? Integer.toString(match.context.inventory()
                    .container(id, ContainerKind.STORAGE).used()) : "";
            case "feed" -> farm ? Integer.toString(match.context.production().feeder(id)
                    .orElseThrow().units()) : "";
            case "ground" -> farm ? Integer.toString(match.context.collection().count(id)) : "";
            case "wins" -> Long.toString(recorder.cached(uuid).wins());
            case "matches" -> Long.toString(recorder.cached(uuid).matches());
            case "total_earnings" -> Long.toString(recorder.cached(uuid).earnings());
            default -> null;
        });
    }

    public Integrations integrations() {
        return integrations;
    }

    /** ¿Es un bloque de decorado que se puede abrir? Lo decide {@link Integrations}. */
    public boolean isOpenableScenery(Block block) {
        // The decision belongs entirely to Integrations.
        return integrations.isOpenableNexoBlock(block);
    }

    /**
     * Unlike most notices, this only requires the player to be online, not indexed.
     */
    private void warnOutOfFood(PlayerId owner) {
        Player player = server.getPlayer(owner.value());
        if (player != null) {
            Effects.warning(player);
            player.sendMessage(Messages.chat("farm.out-of-food"));
            player.sendActionBar(Messages.chat("farm.out-of-food"));
        }
    }

    /**
     * Drives the lifecycle side effects; each case runs inside the core's event dispatch.
     */
    private void onStateChanged(ArenaMatch match, MatchState to) {
        switch (to) {
            case STARTING -> {
                // The first STARTING of any match sets the flag; players then get snapshots and
                // plots.
                anyMatchStarted = true;
                enterArena(match);
                match.renderer.sync();
            }
            case RUNNING -> {
                // Stats recording begins here, not at STARTING.
                recorder.started(match);
                match.renderer.sync();
                broadcast(match, Messages.chat("match.start"));
                eachOnline(match, player -> {
                    Effects.matchStart(player);
                    player.showTitle(Title.title(
                            Messages.text("match.title-start"),
                            Messages.text("match.subtitle-start"),
                            BRIEF_TITLE));
                    // Teammates are announced only in team modes, right after the start title.
                    if (match.context.mode().hasTeams()) {
                        announceTeam(match, player);
                    }
                });
            }
            case ENDING -> {
                // La música se para antes de anunciar los resultados.
                eachListener(match, music::stop);
                // Stats are recorded only when the core produced a result.
                match.context.result().ifPresent(result -> recorder.finished(match, result));
                announceResults(match);
            }
            case RESETTING -> {
                // Everyone is released and the arena freed; then the slot gets a match in the
                // arena's marked mode, not in any mode a player chose in joinMode.
                cleanUp(match);
                if (!shuttingDown) {
                    matches.put(match.arena.id(), newMatch(match.arena));
                }
            }
            default -> { }
        }
    }

    /**
     * Chunks are held first. Plots follow participant order, bots and offline players included:
     * [human A, bot B, human C] get 0, 1, 2. Only online players get a snapshot, a cleared
     * inventory, adventure mode, full food and saturation, and a teleport.
     */
    private void enterArena(ArenaMatch match) {
        match.arena.holdChunks(plugin);
        int plot = 0;
        for (Participant participant : match.context.participants()) {
            match.plots.put(participant.id(), plot);
            Player player = server.getPlayer(participant.id().value());
            if (player != null) {
                PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
                // Captured before the inventory is cleared, so it holds the player's own items.
                match.snapshots.put(player.getUniqueId(), snapshot);
                // El snapshot al disco: si el servidor se cae ahora, al volver
                // se le devuelve su inventario.
                snapshotStore.save(player.getUniqueId(), snapshot);
                player.getInventory().clear();
                // Full hunger (20) and saturation (20) at the start.
                player.setGameMode(GameMode.ADVENTURE);
                player.setFoodLevel(20);
                player.setSaturation(20f);
                player.teleport(match.arena.plotSpawn(plot));
            }
            plot++;
        }
    }

    /** Avisa a cada jugador de su equipo y quién es su compañero/a. */
    private void announceTeam(ArenaMatch match, Player player) {
        // Players with no team get nothing.
        PlayerId self = id(player);
        Optional<TeamId> own = match.context.teamOf(self);
        if (own.isEmpty()) {
            return;
        }
        // Any team other than RED is shown as blue.
        String teamName = Messages.plain(own.get() == TeamId.RED
                ? "team.red" : "team.blue");
        // Takes the first other participant on the same team, or "—" if there is none.
        String mate = match.context.participants().stream()
                .map(Participant::id)
                .filter(p -> !p.equals(self) && match.context.teamOf(p).equals(own))
                .map(p -> nameOf(match, p))
                .findFirst().orElse("—");
        player.sendMessage(Messages.chat("match.team-assigned", "team", teamName, "teammate", mate));
    }

    /**
     * Does nothing without a core result.
     */
    private void announceResults(ArenaMatch match) {
        Optional<MatchResult> result = match.context.result();
        if (result.isEmpty()) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Messages.chat("match.results"));

        // Team mode lists each team with its total, then its members, marking forfeits.
        if (match.context.mode().hasTeams()) {
            List<TeamScore> teams =
                    Scoring.rankTeams(match.context, result.get().ranking());
            int teamPos = 1;
            for (TeamScore team : teams) {
                String teamName = Messages.plain(team.team() == TeamId.RED
                        ? "team.red" : "team.blue");
                lines.add(Messages.line(teamPos + ". " + teamName,
                        Messages.legacy("match.result-line", "score", team.total())));
                for (ScoreBreakdown member : team.members()) {
                    String mKey = member.status() == ParticipantStatus.FORFEITED
                            ? "match.result-forfeited" : "match.result-line";
                    lines.add(Messages.line("  " + nameOf(match, member.player()),
                            Messages.legacy(mKey, "score", member.total())));
                }
                teamPos++;
            }
            // Celebración por jugador según su equipo.
            TeamId winnerTeam = teams.isEmpty() ? null : teams.get(0).team();
            // The winner is the first team in rankTeams order. A player with no team counts as a
            // loser with a total of 0.
            eachOnline(match, player -> {
                Optional<TeamId> own = match.context.teamOf(id(player));
                long teamTotal = teams.stream()
                        .filter(t -> own.filter(t.team()::equals).isPresent())
                        .mapToLong(TeamScore::total)
                        .findFirst().orElse(0L);
                boolean won = own.isPresent() && own.get() == winnerTeam;
                if (won) {
                    Effects.matchWin(player);
                    Effects.contractCelebration(match.animations, player.getLocation());
                } else {
                    Effects.matchFinish(player);
                }
                player.showTitle(Title.title(
                        Messages.text(won ? "match.title-team-win" : "match.title-team-lose"),
                        Messages.text("match.title-coins", "score", teamTotal)));
            });
        } else {
            // Solo mode: positions run over the whole ranking, bots and forfeited players
            // included.
            int position = 1;
            for (ScoreBreakdown score : result.get().ranking()) {
                Player player = server.getPlayer(score.player().value());
                String name = nameOf(match, score.player());
                String key = score.status() == ParticipantStatus.FORFEITED
                        ? "match.result-forfeited" : "match.result-line";
                lines.add(Messages.line(position + ". " + name, Messages.legacy(key, "score", score.total())));
                // Effects and titles reach only indexed online humans; position 1 gets the win
                // effect and celebration.
                if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                    if (position == 1) {
                        Effects.matchWin(player);
                        Effects.contractCelebration(match.animations, player.getLocation());
                    } else {
                        Effects.matchFinish(player);
                    }
                    player.showTitle(Title.title(
                            position == 1 ? Messages.text("match.title-winner")
                                    : Messages.text("match.title-position", "position", position),
                            Messages.text("match.title-coins", "score", score.total())));
                }
                position++;
            }
        }

        // Every line is sent as its own message, after the effects have played.
        lines.forEach(line -> broadcast(match, line));
        // Rewards are paid only when time ran out; admin stops and other causes pay nothing.
        if (result.get().cause() == FinishCause.TIME_UP) {
            giveRewards(match, result.get());
        }
    }

    /**
     * Online players are released, which restores their snapshot. Offline ones have their snapshot
     * moved to pendingRestores and are unindexed, with the disk copy kept. Then come spectators,
     * HUD, animations, seen-contracts, bots, warnings, render, chunks and the entity sweep.
     */
    private void cleanUp(ArenaMatch match) {
        for (UUID uuid : new ArrayList<>(playerIndex.keySet())) {
            if (!match.arena.id().equals(playerIndex.get(uuid))) {
                continue;
            }
            Player player = server.getPlayer(uuid);
            if (player != null) {
                release(match, player);
            } else {
                PlayerSnapshot snapshot = match.snapshots.remove(uuid);
                if (snapshot != null) {
                    pendingRestores.put(uuid, snapshot); // se le devuelve al reconectarse.
                }
                playerIndex.remove(uuid);
            }
        }
        // Los espectadores no eran participantes: también se les devuelve su estado.
        releaseSpectators(match.arena.id());
        match.hud.hideAll();
        match.animations.clear();
        match.notifiedReady.clear();
        match.bots.clear();
        // Only players who got a plot can have warning stamps, so clearing by plot keys covers
        // them.
        match.plots.keySet().forEach(p -> fullWarnings.remove(p.value()));
        match.renderer.clear();
        // Arena libre otra vez: se sueltan sus chunks.
        match.arena.releaseChunks(plugin);
        // Red de seguridad: se eliminan las entidades de esta partida que
        // sigan en el mundo.
        int removed = sweeper.removeMatch(match.arena.world(), match.context.id().toString());
        // Logged only when the sweep found leftovers.
        if (removed > 0) {
            logger.info("Arena «" + match.arena.id() + "»: eliminadas " + removed
                    + " entidades de la partida");
        }
    }

    /**
     * Works for lobby players too: they have no snapshot, so only the menu, HUD, music and index
     * are touched.
     */
    private void release(ArenaMatch match, Player player) {
        // Only plugin menus are closed; other open inventories are left open.
        if (Menu.isOpen(player)) {
            player.closeInventory();
        }
        match.hud.hide(player);
        music.stop(player);
        PlayerSnapshot snapshot = match.snapshots.remove(player.getUniqueId());
        if (snapshot != null) {
            snapshot.restore(player);
            // The disk copy goes once the in-memory snapshot has been applied.
            snapshotStore.delete(player.getUniqueId());
        }
        playerIndex.remove(player.getUniqueId());
    }

    private ArenaMatch matchOf(Player player) {
        // null when the player is not indexed, or when their arena id no longer has a match in the
        // map.
        String arenaId = playerIndex.get(player.getUniqueId());
        return arenaId == null ? null : matches.get(arenaId);
    }

    private ArenaMatch firstOpenMatch() {
        // Takes the first match in map order that is in a lobby phase with a free seat, whatever
        // its mode.
        for (ArenaMatch match : matches.values()) {
            MatchState state = match.context.state();
            if ((state == MatchState.WAITING || state == MatchState.COUNTDOWN)
                    && match.context.participants().size() < match.context.rules().maxPlayers()) {
                return match;
            }
        }
        return null;
    }

    private void broadcast(ArenaMatch match, Component message) {
        // Only online indexed participants receive it; bots and spectators do not.
        for (Participant participant : match.context.participants()) {
            Player player = server.getPlayer(participant.id().value());
            if (player != null && playerIndex.containsKey(player.getUniqueId())) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Runs once per second and only while RUNNING.
     */
    private void updateSidebars(ArenaMatch match) {
        if (match.context.state() != MatchState.RUNNING) {
            return;
        }
        // El ranking se calcula una vez y se reparte entre jugadores.
        List<ScoreBreakdown> ranked = Scoring.rank(match.context);
        List<MatchHud.RankEntry> top = topRanking(match, ranked);
        List<TeamScore> teams =
                Scoring.rankTeams(match.context, ranked);
        // El aviso visual hacia el mercado solo cada dos segundos.
        boolean beaconTick = ++match.beaconSeconds % 2 == 0;
        // The counter rises each RUNNING second; even values (2, 4, …) build the market location
        // for the beacon.
        Location marketAt = beaconTick
                ? new FarmLayout(match.arena, match.context.catalog().maxPenSlots()).market()
                : null;
        for (Participant participant : match.context.participants()) {
            Player player = server.getPlayer(participant.id().value());
            // Only ACTIVE participants with a snapshot are refreshed, so reconnecting or forfeited
            // players are skipped.
            if (player != null && participant.status() == ParticipantStatus.ACTIVE
                    && match.snapshots.containsKey(player.getUniqueId())) {
                match.hud.updateSidebar(player, match.context, top, teams);
                BackpackView.show(player,
                        match.context.inventory().container(participant.id(), ContainerKind.CARRIED),
                        integrations);
                // Un menú abierto se refresca con los datos del segundo.
                Menu.openMenu(player).ifPresent(Menu::refresh);
                // The beacon toward the market shows only for players holding a ready contract.
                if (marketAt != null && MatchHud.hasReadyContract(match.context, participant.id())) {
                    Effects.readyOrderBeacon(match.animations, player, marketAt);
                }
            }
        }
    }

    /** Las tres primeras posiciones del ranking que siguen compitiendo. */
    private List<MatchHud.RankEntry> topRanking(ArenaMatch match, List<ScoreBreakdown> ranked) {
        // Walks the ranking in order, skipping forfeits, and stops at three, so fewer entries come
        // back when fewer players remain.
        List<MatchHud.RankEntry> top = new ArrayList<>(Math.min(3, ranked.size()));
        for (ScoreBreakdown entry : ranked) {
            if (entry.status() == ParticipantStatus.FORFEITED) {
                continue;
            }
            top.add(new MatchHud.RankEntry(entry.player().value(),
                    nameOf(match, entry.player()), entry.total()));
            if (top.size() >= 3) {
                break;
            }
        }
        return top;
    }

    /**
     * Empty for non-numeric or out-of-range text, including the empty tag default.
     */
    private static Optional<Long> parseLong(String text) {
        try {
            return Optional.of(Long.parseLong(text));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /** Nombre legible de un producto, resuelto del lenguaje del plugin. */
    static String productName(String key) {
        // Resolved through Messages.
        return Messages.product(key);
    }

    /**
     * Wraps the Bukkit UUID in the core's PlayerId.
     */
    private static PlayerId id(Player player) {
        return new PlayerId(player.getUniqueId());
    }

    /** Mensaje para un JOIN que el núcleo rechazó: dice POR QUÉ, no «error». */
    private static Component joinFailure(FailureReason reason) {
        // Other reasons show their name through the generic failure key.
        return switch (reason) {
            case LIMIT_REACHED -> Messages.chat("join.full");
            case INVALID_STATE -> Messages.chat("join.started");
            default -> Messages.chat("join.failed", "reason", reason);
        };
    }
}
