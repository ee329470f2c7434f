/*
 * Persists matches through the database queue and serves the boards and per-player stats. started
 * writes the first batch, tick triggers periodic flushes, and finished writes the final batch with
 * results. Each batch carries only the ledger movements after the last confirmed flush. A failed
 * final write is retried on the scheduler, then saved to disk through FailedWrites, and recover
 * replays those saved writes on the next start. Loads fill a bounded stats cache, which is
 * refreshed for a match's players after its final write succeeds.
 */
package studio.welmeren.farmrush.paper.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

import studio.welmeren.farmrush.core.common.PlayerId;
import studio.welmeren.farmrush.core.economy.Transaction;
import studio.welmeren.farmrush.core.match.MatchContext;
import studio.welmeren.farmrush.core.match.MatchResult;
import studio.welmeren.farmrush.core.match.ParticipantStatus;
import studio.welmeren.farmrush.core.match.ScoreBreakdown;
import studio.welmeren.farmrush.paper.persistence.DbExecutor;
import studio.welmeren.farmrush.paper.persistence.MatchStore;

/**
 * Writes a match as ordered batches, and reads the boards back.
 */
public final class MatchRecorder {
    /** Delays before each retry of a failed final write. */
    private static final long[] RETRY_TICKS = {20L, 100L, 300L};
    /**
     * Number of players returned for the boards.
     */
    private static final int TOP_SIZE = 10;

    private final Plugin plugin;
    private final Logger logger;
    private final DbExecutor database;
    private final MatchStore store;
    private final studio.welmeren.farmrush.paper.persistence.FailedWrites failed;
    /**
     * Written into every batch and used by recover to find this server's unfinished matches.
     */
    private final String server;
    /** Seconds between periodic flushes of a running match. */
    private final int flushSeconds;

    /** Cached stats, so callers need not wait on the database. */
    private static final int MAX_CACHED_PLAYERS = 512;
    /**
     * Written from load completions and read by cached, with no lock around it.
     */
    private final java.util.Map<UUID, MatchStore.Stats> cache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Final batches waiting for a scheduled retry, with their last error; see savePending. */
    private final java.util.Map<MatchStore.Batch, Throwable> pending = new java.util.concurrent.ConcurrentHashMap<>();

    public MatchRecorder(Plugin plugin, DbExecutor database, MatchStore store,
                  studio.welmeren.farmrush.paper.persistence.FailedWrites failed, String server, int flushSeconds) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = plugin.getLogger();
        this.database = Objects.requireNonNull(database, "database");
        this.store = Objects.requireNonNull(store, "store");
        this.failed = Objects.requireNonNull(failed, "failed");
        this.server = Objects.requireNonNull(server, "server");
        // Not checked; a value of 1 or less makes every tick of a running match flush.
        this.flushSeconds = flushSeconds;
    }

    /** Replays last run's failed writes and marks this server's unfinished matches as interrupted. */
    public CompletableFuture<Void> recover() {
        // One queued step, so marking interrupted matches runs after the replay.
        return database.submit(connection -> {
            List<String> problems = new ArrayList<>();
            // Problems that cannot be replayed are collected here and logged after the step, each
            // as a warning.
            int recovered = failed.replay(connection, store, problems);
            int interrupted = store.markInterrupted(connection, server);
            if (recovered > 0 || interrupted > 0) {
                logger.info("Base de datos: " + recovered + " escritura(s) recuperada(s), "
                        + interrupted + " partida(s) marcada(s) como interrumpida(s)");
            }
            problems.forEach(p -> logger.warning("Escritura pendiente sin recuperar: " + p));
            return null;
        }).handle((ignored, error) -> {
            if (error != null) {
                logger.log(Level.WARNING, "No se pudo revisar la base de datos al arrancar", error);
            }
            return null;
        });
    }

    void started(ArenaMatch match) {
        // Nonzero from here on; tick and finished both treat 0 as not started.
        match.startedAt = System.currentTimeMillis();
        // Reset so the first batch carries the ledger from its start.
        match.flushedSequence = 0L;
        flush(match);
    }

    /** Called once a second; flushes a running match every {@code flushSeconds} calls. */
    void tick(ArenaMatch match) {
        // For example, with flushSeconds 30 the counter grows once per call and the 30th call
        // flushes, and flush resets it to 0. The counter does not run before start or after the
        // final record.
        if (match.startedAt > 0L && !match.recorded && ++match.secondsSinceFlush >= flushSeconds) {
            flush(match);
        }
    }

    private void flush(ArenaMatch match) {
        match.secondsSinceFlush = 0;
        // A running match's batch carries finishedAt 0 and no results.
        MatchStore.Batch batch = batch(match, 0L, List.of());
        // Captured when the batch is built, so a confirmed write moves the mark to the ledger's
        // end at that moment.
        long upTo = match.context.ledger().lastSequence();
        database.submit(connection -> store.write(connection, batch))
                .whenComplete((ignored, error) -> {
                    if (error == null) {
                        // Advance only on a confirmed write - a lost flush is retried whole next time.
                        match.flushedSequence = Math.max(match.flushedSequence, upTo);
                    } else {
                        logger.warning("No se pudo volcar la partida " + batch.matchId()
                                + "; se reintenta: " + error.getMessage());
                    }
                });
    }

    /** Records the final result of a started match once; bots are left out of the results. */
    void finished(ArenaMatch match, MatchResult result) {
        // Setting recorded before the write also stops further ticks from flushing this match.
        if (match.recorded || match.startedAt == 0L) {
            return;
        }
        match.recorded = true;

        List<MatchStore.Result> results = new ArrayList<>();
        // Positions count only real players, and a forfeit still uses up a number. Ranking A, bot,
        // B forfeited, C gives A 1, B 0 and C 3.
        int position = 1;
        for (ScoreBreakdown score : result.ranking()) {
            if (match.isBot(score.player())) {
                continue;
            }
            boolean forfeited = score.status() == ParticipantStatus.FORFEITED;
            results.add(new MatchStore.Result(score.player().value().toString(), score.total(),
                    score.balance(), score.liquidationValue(), score.contractsCompleted(),
                    // A forfeit holds no position.
                    forfeited ? 0 : position, forfeited));
            position++;
        }
        // The real players whose cached stats are reloaded once the final write succeeds.
        List<UUID> players = result.ranking().stream().map(ScoreBreakdown::player)
                .filter(p -> !match.isBot(p)).map(PlayerId::value).toList();
        // The final batch holds the movements not yet confirmed by a flush, together with the
        // results.
        write(batch(match, System.currentTimeMillis(), results), players, 0);
    }

    private void write(MatchStore.Batch batch, List<UUID> players, int attempt) {
        // Attempts 0, 1 and 2 are retried after 20, 100 and 300 ticks, so there are up to four
        // tries before the disk. A disabled plugin goes straight to the disk, and so do the retries
        // still waiting when it stops.
        database.submit(connection -> store.write(connection, batch))
                .whenComplete((ignored, error) -> {
                    if (error == null) {
                        players.forEach(this::load); // fresh stats for the players of this match
                    } else if (attempt < RETRY_TICKS.length && plugin.isEnabled()) {
                        // Whichever takes the batch out of pending first, the retry or
                        // savePending, handles it.
                        pending.put(batch, error);
                        logger.warning("No se pudo guardar la partida " + batch.matchId()
                                + "; reintento " + (attempt + 1) + ": " + error.getMessage());
                        // Scheduled asynchronously, so the retried write does not run on the main
                        // server thread.
                        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                            if (pending.remove(batch) != null) write(batch, players, attempt + 1);
                        }, RETRY_TICKS[attempt]);
                    } else {
                        saveToDisk(batch, error);
                    }
                });
    }

    /** The scheduler drops a disabled plug-in's tasks, so retries still waiting go to the disk. */
    public void savePending() {
        for (MatchStore.Batch batch : new ArrayList<>(pending.keySet())) {
            Throwable error = pending.remove(batch);
            if (error != null) saveToDisk(batch, error);
        }
    }

    /**
     * The value returned by failed.save goes into the log; if saving throws, the batch is lost and
     * only logged.
     */
    private void saveToDisk(MatchStore.Batch batch, Throwable error) {
        try {
            logger.severe("No se pudo guardar la partida " + batch.matchId() + " ("
                    + error.getMessage() + "). Queda en " + failed.save(batch)
                    + " y se reintenta al arrancar.");
        } catch (java.io.IOException e) {
            logger.log(Level.SEVERE, "Se pierde la partida " + batch.matchId()
                    + ": ni base de datos ni disco", e);
        }
    }

    private MatchStore.Batch batch(ArenaMatch match, long finishedAt, List<MatchStore.Result> results) {
        MatchContext context = match.context;
        List<MatchStore.Movement> movements = new ArrayList<>();
        // Only movements after the last confirmed flush, so confirmed ones are not sent again.
        for (Transaction tx : context.ledger().after(match.flushedSequence)) {
            movements.add(new MatchStore.Movement(tx.id().value().toString(), tx.sequence(),
                    tx.player().value().toString(), tx.type().name(), tx.signedAmount(),
                    tx.balanceBefore(), tx.balanceAfter(), tx.reason(), tx.atMillis()));
        }
        return new MatchStore.Batch(context.id().toString(), match.arena.id(), server,
                match.startedAt, finishedAt, context.participants().size(), movements, results);
    }

    /** Top players for the boards; query failures complete exceptionally - callers see them. */
    public CompletableFuture<List<MatchStore.Stats>> top() {
        return database.submit(connection -> store.top(connection, TOP_SIZE));
    }

    /** One player's record, cached when found. */
    public CompletableFuture<Optional<MatchStore.Stats>> load(UUID player) {
        return database.submit(connection -> store.stats(connection, player)).whenComplete((stats, error) -> {
            // Successful loads fill the cache; past its bound it is cleared wholesale.
            if (stats != null) {
                if (cache.size() >= MAX_CACHED_PLAYERS) cache.clear();
                stats.ifPresent(s -> cache.put(player, s));
            }
        });
    }

    /** Drops a player's cached stats. */
    public void forget(UUID player) {
        cache.remove(player);
    }

    /** The cached stats, or zeros if none are cached. */
    public MatchStore.Stats cached(UUID player) {
        // A missing player gets a new all-zero record, which is not stored in the cache.
        return cache.getOrDefault(player, new MatchStore.Stats(player, 0L, 0L, 0L));
    }
}
