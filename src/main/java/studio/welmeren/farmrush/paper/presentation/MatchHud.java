/*
 * Drives a match's on-screen status: one boss bar shared by every shown player, and a private
 * sidebar scoreboard for each player. update recomputes the bar from the match state and the
 * remaining time. updateSidebar reads the viewer's coins, containers, feeder, ground items and
 * contracts, plus either the team scores or the live top three, and writes up to MAX_LINES lines.
 * Both paths keep a key built from their inputs (lastBarKey, and per-line states in Sidebar), so
 * text is rebuilt only when the key changes. Both keys include Messages.generation(), so a
 * language reload redraws everything. The static helpers at the end apply the same readiness test
 * (carried count at least the contract amount) for callers outside the HUD.
 */
package studio.welmeren.farmrush.paper.presentation;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

import studio.welmeren.farmrush.core.catalog.ContractRules;
import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.contract.Contract;
import studio.welmeren.farmrush.core.event.Timeline;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.inventory.GoodsContainer;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchState;
import studio.welmeren.farmrush.core.match.Participant;
import studio.welmeren.farmrush.core.match.TeamId;
import studio.welmeren.farmrush.core.match.TeamScore;
import studio.welmeren.farmrush.core.production.Feeder;

/**
 * HUD de una partida: una barra de boss compartida con el estado y el tiempo restante, y un
 * scoreboard propio por viewer con monedas, mochila, almacén, comedero, objetos en el suelo,
 * encargos y el ranking en vivo (o el marcador de equipos en modos con equipos).
 *
 * <p>El scoreboard NO es el global del servidor: {@link #updateSidebar} crea uno propio
 * (dummy) y lo asigna al jugador, así que un {@link DisplaySlot#SIDEBAR} de otro plugin no
 * pisa el título. Cada línea guarda una clave de estado y solo se vuelve a renderizar cuando
 * esa clave cambia.
 *
 * <p>El título de la barra de boss solo se vuelve a formatear cuando cambia el segundo
 * mostrado, el estado, el número de participantes, el evento activo o la generación i18n;
 * el color y el progreso se reaplican en cada llamada.
 */
public final class MatchHud {

    public static final int MAX_LINES = 10;
    // Número de filas del bloque de clasificación (los 3 mejores).
    private static final int TOP_LIMIT = 3;

    /** Una fila del ranking en vivo: jugador, nombre y su puntuación actual. */
    public record RankEntry(UUID player, String name, long score) {}

    /**
     * A single bar instance shared by all viewers, so changing its name, colour or progress in
     * update reaches every player it was shown to without looping over viewers.
     */
    private final BossBar bar = BossBar.bossBar(Messages.text("bossbar.idle"), 1.0f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
    /**
     * The boolean results of add and remove in show and hide keep showBossBar and hideBossBar from
     * running twice for the same player.
     */
    private final Set<Player> viewers = new HashSet<>();
    // Scoreboard propio por viewer (se actualiza en lugar de reconstruirse).
    private final Map<UUID, Sidebar> sidebars = new HashMap<>();

    // Clave del último título renderizado de la barra de boss; si no cambia, no se
    // reconstruye el componente.
    private String lastBarKey;

    // Oculta los números que el scoreboard pinta a la derecha de cada línea. Se expone como
    // hook para poder sustituirlo sin un servidor real.
    static Consumer<Objective> hideNumbers = MatchHud::blankNumbers;

    /**
     * Catching LinkageError rather than an ordinary exception covers a server API without
     * NumberFormat, where the call fails when it is linked, not through a thrown exception.
     */
    private static void blankNumbers(Objective objective) {
        try {
            objective.numberFormat(NumberFormat.blank());
        } catch (LinkageError ignored) {
            /* Versiones sin NumberFormat: el número se sigue mostrando (inofensivo). */
        }
    }

    /** Scoreboard propio de un viewer: el board + el texto actual de cada línea. */
    private static final class Sidebar {
        final Scoreboard board;
        /**
         * Text last written to each line, which is also the entry's name on the board; setLine
         * needs it to reset the old entry, because scoreboard entries are keyed by their text.
         */
        final String[] lines = new String[MAX_LINES];
        // Clave del estado fuente de cada línea: la línea solo se re-renderiza cuando difiere.
        final String[] states = new String[MAX_LINES];
        // Generación i18n con la que se renderizaron las líneas; al cambiar (recarga de
        // idioma) se invalidan todas las claves para volver a renderizarlas.
        int generation = -1;

        Sidebar(Scoreboard board) { this.board = board; }
    }

    /**
     * No sidebar is created here; that happens on the first updateSidebar call for the player.
     */
    public void show(Player player) {
        if (viewers.add(player)) player.showBossBar(bar);
    }

    public void hide(Player player) {
        if (viewers.remove(player)) player.hideBossBar(bar);
        // Only a player who had a private sidebar is switched back to the main scoreboard, so a
        // player who never reached updateSidebar keeps whatever scoreboard they had.
        if (sidebars.remove(player.getUniqueId()) != null) {
            // Devuelve el scoreboard global del servidor.
            player.setScoreboard(player.getServer().getScoreboardManager().getMainScoreboard());
        }
    }

    public void hideAll() {
        // Iterates over a copy because hide removes from viewers inside the loop; sidebars.clear()
        // afterwards also discards entries for players who were not in viewers.
        for (Player p : Set.copyOf(viewers)) hide(p);
        viewers.clear();
        sidebars.clear();
    }

    /** Variante sin datos de ranking ni de equipos. */
    public void updateSidebar(Player player, MatchContext match) {
        updateSidebar(player, match, List.of(), List.of());
    }

    /** Variante sin marcador de equipos. */
    public void updateSidebar(Player player, MatchContext match, List<RankEntry> top) {
        updateSidebar(player, match, top, List.of());
    }

    /**
     * Actualiza el scoreboard propio del viewer: monedas/mochila/almacén/comedero/suelo,
     * encargos, y el ranking en vivo o el equipo/marcador en modos con equipos. No hace nada
     * si el jugador no tiene comedero en la partida.
     */
    public void updateSidebar(Player player, MatchContext match, List<RankEntry> top,
                              List<TeamScore> teams) {
        PlayerId id = new PlayerId(player.getUniqueId());
        var feederOpt = match.production().feeder(id);
        // A player without a feeder in this match gets nothing: no board is created and no line is
        // touched.
        if (feederOpt.isEmpty()) return;

        // Scoreboard propio por viewer, creado la primera vez que se le actualiza.
        Sidebar sidebar = sidebars.computeIfAbsent(player.getUniqueId(), uuid -> {
            var board = player.getServer().getScoreboardManager().getNewScoreboard();
            // The objective name must match the getObjective lookup below, which runs on every
            // update, not only the first.
            var obj = board.registerNewObjective("farmrush", Criteria.DUMMY,
                    Messages.text("sidebar.title"));
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            hideNumbers.accept(obj);
            // The board is assigned to the player only once, here; later updates change it in
            // place.
            player.setScoreboard(board);
            return new Sidebar(board);
        });
        var obj = sidebar.board.getObjective("farmrush");
        // If the objective is missing from the board, the update stops before drawing anything.
        if (obj == null) return;

        // Invalida el caché de todas las líneas si se recargó el i18n.
        int gen = Messages.generation();
        // Clearing every stored key makes each updateLine below see a mismatch and render again
        // with the reloaded messages, and the title is set again; lines keeps its texts so setLine
        // can still reset the old entries.
        if (sidebar.generation != gen) {
            Arrays.fill(sidebar.states, null);
            obj.displayName(Messages.text("sidebar.title"));
            sidebar.generation = gen;
        }

        var carried = match.inventory().container(id, ContainerKind.CARRIED);
        var stockpile = match.inventory().container(id, ContainerKind.STORAGE);
        Feeder feeder = feederOpt.orElseThrow();
        long coinAmount = match.economy().balanceOf(id).amount();
        int groundItems = match.collection().count(id);
        // Each key holds the values its renderer reads, and the supplier delays the
        // Messages.legacy call until updateLine finds the key changed; e.g. a balance of 120 gives
        // c:120, and the line is formatted again only when the balance moves.
        updateLine(sidebar, obj, 0, "c:" + coinAmount,
                () -> Messages.legacy("sidebar.coins", "coins", coinAmount));
        updateLine(sidebar, obj, 1, "b:" + carried.used() + "/" + carried.capacity(),
                () -> Messages.legacy(carried.free() == 0 ? "sidebar.backpack-full" : "sidebar.backpack",
                "used", carried.used(), "capacity", carried.capacity()));
        updateLine(sidebar, obj, 2, "s:" + stockpile.used() + "/" + stockpile.capacity(),
                () -> Messages.legacy("sidebar.storage",
                        "used", stockpile.used(), "capacity", stockpile.capacity()));
        // The key holds units and capacity, so going from f:3/16 to f:0/16 changes the key and
        // switches the line to the feed-empty message.
        updateLine(sidebar, obj, 3, "f:" + feeder.units() + "/" + feeder.capacity(),
                () -> Messages.legacy(feeder.units() == 0 ? "sidebar.feed-empty" : "sidebar.feed",
                        "units", feeder.units(), "capacity", feeder.capacity()));
        updateLine(sidebar, obj, 4, "g:" + groundItems,
                () -> Messages.legacy("sidebar.ground", "count", groundItems));
        // Los encargos solo se muestran si el catálogo los trae.
        if (match.catalog().contracts() != ContractRules.NONE) {
            updatePersonalOrderLine(sidebar, obj, match, id, carried);
            updateGlobalOrderLine(sidebar, obj, match, carried);
        } else {
            clearLine(sidebar, obj, 5);
            clearLine(sidebar, obj, 6);
        }
        // Equipo/marcador: solo en modos con equipos y cuando hay datos de marcador.
        if (match.mode().hasTeams() && !teams.isEmpty()) {
            var ownTeamOpt = match.teamOf(id);
            if (ownTeamOpt.isPresent()) {
                var team = ownTeamOpt.get();
                // The key is the team name, so the line is redrawn only when the player's team
                // changes; any team other than RED uses the blue message.
                updateLine(sidebar, obj, 7, "tm:" + team.name(), () -> Messages.legacy(
                        team == TeamId.RED ? "sidebar.team-red" : "sidebar.team-blue"));
            } else clearLine(sidebar, obj, 7);
            for (int i = 0; i < 2; i++) {
                int line = 8 + i;
                if (i < teams.size()) {
                    TeamScore entry = teams.get(i);
                    String key = entry.team() == TeamId.RED ? "sidebar.team-score-red" : "sidebar.team-score-blue";
                    updateLine(sidebar, obj, line, "ts:" + entry.team().name() + ":" + entry.total(),
                            () -> Messages.legacy(key, "score", entry.total()));
                } else clearLine(sidebar, obj, line);
            }
            return;
        }

        // Ranking en vivo: los 3 mejores; hueco vacío si aún no hay datos.
        int shown = Math.min(TOP_LIMIT, top.size());
        for (int i = 0; i < TOP_LIMIT; i++) {
            int row = 7 + i;
            if (i < shown) {
                RankEntry entry = top.get(i);
                // self is part of the key, so the same rank, name and score is drawn again with
                // the other message when the viewer becomes or stops being that entry.
                boolean self = entry.player().equals(player.getUniqueId());
                int position = i + 1;
                updateLine(sidebar, obj, row, "t:" + position + ":" + self + ":" + entry.name()
                                + ":" + entry.score(),
                        () -> Messages.legacy(self ? "sidebar.top-self" : "sidebar.top-other",
                                "position", position,
                                "name", entry.name(),
                                "score", entry.score()));
            }
            else clearLine(sidebar, obj, row);
        }
    }

    /**
     * Línea 5 — el encargo personal de este viewer. Con varios encargos a la vez solo se
     * muestra el de mayor {@link #pickPriority prioridad}. Sin encargo personal se muestra
     * «ninguno»; con stock suficiente, «listo»; si no, stock/meta y segundos restantes según
     * el reloj de granja del jugador.
     */
    private static void updatePersonalOrderLine(Sidebar sidebar, Objective obj,
                                                MatchContext match, PlayerId id,
                                                GoodsContainer carried) {
        List<Contract> personal = match.contracts().personalFor(id);
        if (personal.isEmpty()) {
            updateLine(sidebar, obj, 5, "o:none", () -> Messages.legacy("sidebar.order-none"));
            return;
        }
        // Reloj de granja del jugador.
        long farmNow = match.participant(id).map(p -> p.farmClock().nowMillis()).orElse(0L);
        // pickPriority needs a non-empty list, which the early return above ensures.
        Contract focus = pickPriority(personal, carried);

        int have = carried.count(focus.def().product());
        int need = focus.def().amount();
        String productKey = focus.def().product().value();
        // The ready key leaves out have and the seconds, so once ready the line stays unchanged
        // while the clock runs or more stock arrives.
        if (have >= need) {
            updateLine(sidebar, obj, 5, "o:r:" + need + ":" + productKey,
                    () -> Messages.legacy("sidebar.order-ready", "amount", need, "product",
                    Messages.plainProduct(productKey)));
        } else {
            // The time left is rounded up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2,
            // 1000 ms gives 1 and 0 gives 0. The seconds are part of the key, so a pending order
            // redraws about once a second.
            long millis = Math.max(0, focus.expiresAtMillis() - farmNow);
            long seconds = Math.max(0, (millis + 999) / 1000);
            updateLine(sidebar, obj, 5, "o:" + have + "/" + need + ":" + productKey + ":" + seconds,
                    () -> Messages.legacy("sidebar.order", "have", have, "need", need,
                    "product", Messages.plainProduct(productKey), "seconds", seconds));
        }
    }


    /**
     * Línea 6 — el encargo global de la arena, comparado con el stock propio del jugador.
     * Sin global la línea queda vacía; con stock suficiente muestra «listo»; si no,
     * stock/meta y segundos restantes según el tiempo de partida.
     */
    private static void updateGlobalOrderLine(Sidebar sidebar, Objective obj,
                                              MatchContext match, GoodsContainer carried) {
        Optional<Contract> global = match.contracts().global();
        if (global.isEmpty()) { clearLine(sidebar, obj, 6); return; }
        Contract g = global.get();
        int have = carried.count(g.def().product());
        int need = g.def().amount();
        String productKey = g.def().product().value();
        if (have >= need) {
            updateLine(sidebar, obj, 6, "gl:r:" + need + ":" + productKey,
                    () -> Messages.legacy("sidebar.global-ready", "amount", need, "product",
                    Messages.plainProduct(productKey)));
            return;
        }
        // Unlike the personal line, expiry is measured against match.runningMillis() and not
        // against the player's farm clock.
        long millis = Math.max(0, g.expiresAtMillis() - match.runningMillis());
        long seconds = Math.max(0, (millis + 999) / 1000);
        updateLine(sidebar, obj, 6, "gl:" + have + "/" + need + ":" + productKey + ":" + seconds,
                () -> Messages.legacy("sidebar.global", "have", have, "need", need,
                "product", Messages.plainProduct(productKey), "seconds", seconds));
    }

    // Actualiza una línea de forma incremental: `stateKey` codifica todo lo que determina
    // el texto, y el texto solo se renderiza cuando esa clave difiere de la guardada.
    private static void updateLine(Sidebar sidebar, Objective obj,
                                   int line, String stateKey,
                                   Supplier<String> render) {
        // A slot that was cleared or invalidated holds null, which never equals a key, so the
        // first call after a clear or a generation change always renders.
        if (stateKey.equals(sidebar.states[line])) return;
        sidebar.states[line] = stateKey;
        setLine(sidebar, obj, line, render.get());
    }

    // Vacía una línea; no hace nada si ya estaba vacía.
    private static void clearLine(Sidebar sidebar, Objective obj,
                                  int line) {
        // Both arrays are checked because a generation change nulls states while the text stays on
        // the board; in that case setLine still removes the text.
        if (sidebar.states[line] == null && sidebar.lines[line] == null) return;
        sidebar.states[line] = null;
        setLine(sidebar, obj, line, null);
    }

    /**
     * Elige el encargo prioritario de un set: el de mayor {@link #priorityScore score de
     * prioridad} y, a igual score, el que caduca antes. Precondición: la lista no está vacía.
     */
    private static Contract pickPriority(List<Contract> contracts, GoodsContainer carried) {
        // A linear scan that keeps the best so far. On equal scores the earlier expiry wins, and
        // on equal expiry the first in list order stays. E.g. 3 of 4 (0.75) against 5 of 5 (2.0):
        // the second wins.
        Contract focus = contracts.get(0);
        double best = priorityScore(focus, carried);
        for (int i = 1; i < contracts.size(); i++) {
            Contract other = contracts.get(i);
            double score = priorityScore(other, carried);
            if (score > best
                    || (score == best && other.expiresAtMillis() < focus.expiresAtMillis())) {
                focus = other;
                best = score;
            }
        }
        return focus;
    }

    /**
     * Score de prioridad de un encargo dado el stock del jugador: el ratio
     * {@code have / need}, o 2 si ya está cumplido. Así un encargo listo siempre gana a uno
     * a medias, y los listos empatan para que {@link #pickPriority} desempate por caducidad.
     */
    private static double priorityScore(Contract contract, GoodsContainer carried) {
        int have = carried.count(contract.def().product());
        int need = contract.def().amount();
        // Ready contracts score 2, above any partial ratio, which is below 1. The division runs
        // only when have is below need.
        return have >= need ? 2d : (double) have / need;
    }

    /**
     * Reasigna el texto de una línea del sidebar. Las líneas ocupan puntuaciones
     * descendentes desde {@code MAX_LINES}. Con {@code text == null} vacía el hueco. Si el
     * texto no cambió, no toca el board.
     */
    private static void setLine(Sidebar sidebar, Objective obj,
                                int line, String text) {
        String previous = sidebar.lines[line];
        if (text == null) {
            if (previous != null) {
                // Entries are keyed by their text, so the old text has to be reset before the new
                // one is written, or both strings would stay on the sidebar.
                sidebar.board.resetScores(previous);
                sidebar.lines[line] = null;
            }
            return;
        }
        if (text.equals(previous)) return;
        if (previous != null) sidebar.board.resetScores(previous);
        obj.getScore(text).setScore(MAX_LINES - line);
        sidebar.lines[line] = text;
    }

    public BossBar bar() { return bar; }

    /**
     * Líneas actuales del scoreboard propio de {@code player} (en orden de línea), o
     * vacío si no tiene sidebar.
     */
    public List<String> sidebarLines(Player player) {
        Sidebar sidebar = sidebars.get(player.getUniqueId());
        if (sidebar == null) return List.of();
        // Cleared slots are skipped, so the list can be shorter than MAX_LINES and its indexes
        // need not match line numbers.
        return Arrays.stream(sidebar.lines).filter(Objects::nonNull).toList();
    }

    public void update(MatchContext match, long remainingMillis) {
        MatchState state = match.state();
        // total is the length of the phase the remaining time counts down in; other states get 0,
        // which sets progress to full below.
        long total = switch (state) {
            case RUNNING -> match.rules().durationMillis();
            case COUNTDOWN -> match.rules().countdownMillis();
            case ENDING -> match.rules().resultsMillis();
            default -> 0L;
        };
        var event = state == MatchState.RUNNING
                ? match.timeline().eventAt(match.runningMillis())
                : Optional.<Timeline.ActiveEvent>empty();

        // El título solo se vuelve a formatear cuando cambia el segundo, el estado, el
        // número de participantes, el evento o la generación i18n; el color y el progreso se
        // reaplican siempre.
        long sec = remainingMillis < 0 ? -1 : (remainingMillis + 999) / 1000;
        // Rounded up like sec, and -1 when there is no event, so no event and an event at 0
        // seconds give different keys.
        long evSec = event.map(ev -> Math.max(0, (ev.endsAtMillis() - match.runningMillis() + 999) / 1000)).orElse(-1L);
        // The participant count is in the key because the WAITING title shows it; a third player
        // joining changes the |3| part and the title is formatted again.
        String barKey = Messages.generation() + "|" + state + "|" + sec + "|" + match.participants().size() + "|"
                + event.map(ev -> ev.def().key()).orElse("") + "|" + evSec;
        if (!barKey.equals(lastBarKey)) {
            lastBarKey = barKey;
            Component name = switch (state) {
                case WAITING -> Messages.text("bossbar.waiting", "count", match.participants().size(),
                        "max", match.rules().maxPlayers());
                case COUNTDOWN -> Messages.text("bossbar.countdown", "time_left", clock(remainingMillis));
                case STARTING -> Messages.text("bossbar.starting");
                case RUNNING -> Messages.text("bossbar.running", "time_left", clock(remainingMillis));
                case FINISHING, ENDING -> Messages.text("bossbar.ended");
                default -> Messages.text("bossbar.idle");
            };
            // Con un evento activo el título muestra su nombre y sus segundos restantes.
            if (event.isPresent()) {
                name = Messages.text("bossbar.event", "time_left", clock(remainingMillis), "name",
                        Messages.event(event.get().def().key()), "seconds", evSec);
            }
            bar.name(name);
        }
        // RUNNING with at most 60000 ms left is red, the rest of RUNNING is green, and every other
        // state is yellow. The next line turns the bar purple only while an event runs with more
        // than a minute left, so the last minute stays red during events.
        bar.color(state == MatchState.RUNNING && remainingMillis <= 60_000
                ? BossBar.Color.RED : state == MatchState.RUNNING ? BossBar.Color.GREEN : BossBar.Color.YELLOW);
        if (event.isPresent() && remainingMillis > 60_000) bar.color(BossBar.Color.PURPLE);
        // E.g. RUNNING with 90000 of 300000 ms left gives 0.3; the clamp keeps the value within
        // 0..1 when the remaining time exceeds total.
        float progress = total <= 0 || remainingMillis < 0 ? 1.0f : (float) remainingMillis / total;
        bar.progress(Math.max(0.0f, Math.min(1.0f, progress)));
    }

    /**
     * Cuenta atrás en formato {@code m:ss} (segundos redondeados hacia arriba).
     */
    public static String clock(long millis) {
        // 61001 ms gives 62 seconds, shown as 1:02; negative input shows 0:00.
        long seconds = Math.max(0, (millis + 999) / 1000);
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /**
     * ¿Algún encargo (personal o global) de {@code player} tiene ya en la mochila el stock
     * suficiente para entregarse?
     */
    public static boolean hasReadyContract(MatchContext match, PlayerId player) {
        // Uses the same gate as updateSidebar: with no contract rules or no feeder, nothing counts
        // as ready. Personal contracts are checked first and the global one last, and the check
        // stops at the first match.
        if (match.catalog().contracts() == ContractRules.NONE
                || match.production().feeder(player).isEmpty()) return false;
        GoodsContainer carried = match.inventory().container(player, ContainerKind.CARRIED);
        for (Contract contract : match.contracts().personalFor(player)) {
            if (carried.count(contract.def().product()) >= contract.def().amount()) return true;
        }
        return match.contracts().global()
                .map(global -> carried.count(global.def().product()) >= global.def().amount())
                .orElse(false);
    }

    /**
     * Encargos (personales y global) cuya cantidad pedida ya cubre el stock de la mochila
     * de {@code player} — el mismo criterio que {@link #hasReadyContract}. Lista vacía si
     * nada está listo.
     */
    public static List<Contract> readyContracts(MatchContext match, PlayerId player) {
        if (match.catalog().contracts() == ContractRules.NONE
                || match.production().feeder(player).isEmpty()) return List.of();
        GoodsContainer carried = match.inventory().container(player, ContainerKind.CARRIED);
        // Ready personal contracts come first, in list order, and the global one is appended last.
        ArrayList<Contract> ready = new ArrayList<>();
        for (Contract contract : match.contracts().personalFor(player)) {
            if (carried.count(contract.def().product()) >= contract.def().amount()) ready.add(contract);
        }
        match.contracts().global().ifPresent(global -> {
            if (carried.count(global.def().product()) >= global.def().amount()) ready.add(global);
        });
        return ready;
    }

    /**
     * Tiempo restante de {@code contract} para {@code participant}: el personal se mide con
     * el reloj de granja del participante y el global con el tiempo de partida.
     *
     * @return los milisegundos restantes (nunca negativos) hasta caducar en su reloj
     *         propio.
     */
    public static long contractRemainingMillis(MatchContext match, Participant participant,
                                               Contract contract) {
        // The clock is chosen by contract.global(), matching the two sidebar lines: match time for
        // the global contract, the participant's farm clock for personal ones.
        long now = contract.global()
                ? match.runningMillis()
                : participant.farmClock().nowMillis();
        return Math.max(0, contract.expiresAtMillis() - now);
    }
}
