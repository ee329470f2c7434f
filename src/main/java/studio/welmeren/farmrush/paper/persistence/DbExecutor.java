/*
 * Runs all database work on one non-daemon thread that owns a single lazily opened JDBC
 * connection. submit wraps each task so that it runs against that connection and completes a
 * CompletableFuture, and tasks run one at a time in submission order. Only that thread touches the
 * connection until shutdown. shutdown stops intake, waits for the queue to drain, and closes the
 * connection once the thread has ended or been interrupted. The closed flag lets submit and
 * shutdown agree on when new work is refused.
 */
package studio.welmeren.farmrush.paper.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread único de trabajo de base de datos, para no bloquear el main thread con JDBC.
 *
 * <ul>
 *   <li>{@link #submit(SqlTask)} guarda la lambda, devuelve un {@link CompletableFuture}
 *       y <strong>retorna al instante</strong>: ejecutarla es responsabilidad del thread
 *       propio.</li>
 *   <li>Una sola conexión y una sola hebra: las tareas se ejecutan en el orden en que se
 *       encolan.</li>
 *   <li>Cola acotada con {@link ThreadPoolExecutor.AbortPolicy}, que no corre la lambda en
 *       el llamante (si lo hiciera, los SQL volverían al main en silencio). Con la cola
 *       llena se rechaza y se avisa.</li>
 * </ul>
 *
 * <p>La hebra no es daemon: se espera a que termine lo pendiente en {@link #shutdown}, con
 * tope de tiempo.
 */
public final class DbExecutor implements AutoCloseable {

    public static final String THREAD_NAME = "FarmRush-DB";

    private final ConnectionFactory connectionFactory;
    private final Logger logger;
    private final ThreadPoolExecutor executor;
    /**
     * Set once by shutdown. submit checks it to fail fast without touching the executor.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /** Hebra de trabajo de BD. */
    private volatile Thread dbThread;

    // Solo se toca desde la hebra de BD, salvo al cerrar.
    private Connection connection;

    public DbExecutor(ConnectionFactory connectionFactory, int queueCapacity, Logger logger) {
        this.connectionFactory = Objects.requireNonNull(connectionFactory, "connectionFactory");
        this.logger = Objects.requireNonNull(logger, "logger");
        // One core and one maximum thread with zero keep-alive; core threads do not time out, so
        // the same thread serves every task. The first task goes straight to the thread, and the
        // queue then holds up to queueCapacity more, which must be positive for
        // ArrayBlockingQueue.
        this.executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                runnable -> {
                    Thread thread = new Thread(runnable, THREAD_NAME);
                    thread.setDaemon(false); // la JVM espera a que acabe lo pendiente
                    // Recorded for isDbThread, which reads it from other threads.
                    dbThread = thread;
                    return thread;
                },
                // Rechaza en el llamante en vez de ejecutar aquí mismo: de lo contrario, bajo
                // presión la lambda SQL volvería a correr en el main thread. Con AbortPolicy
                // la excepción cae en el código de afuera y se avisa por log.
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Guarda una tarea para ejecutarla en la hebra de BD. No bloquea nunca.
     *
     * <p>El {@link CompletableFuture} completa en la hebra de BD.
     */
    public <T> CompletableFuture<T> submit(SqlTask<T> task) {
        Objects.requireNonNull(task, "task");
        CompletableFuture<T> future = new CompletableFuture<>();
        if (closed.get()) {
            future.completeExceptionally(new RejectedExecutionException("El ejecutor de base de datos está cerrado"));
            return future;
        }
        try {
            executor.execute(() -> {
                try {
                    // Every Throwable, Errors included, goes into the future, so a failing task
                    // does not end the DB thread and the caller always sees the outcome.
                    future.complete(task.run(connection()));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // Also reached when shutdown begins between the closed check and execute, because a
            // shut-down executor rejects new tasks.
            logger.warning("Cola de base de datos llena o cerrada; operación rechazada");
            future.completeExceptionally(e);
        }
        return future;
    }

    /** {@code true} solo si se pregunta desde la hebra de BD (depuración y tests). */
    public boolean isDbThread() {
        return Thread.currentThread() == dbThread;
    }

    /** Tamaño de la cola de pendientes; presión si crece sin bajar. */
    public int pendingTasks() {
        // Counts only queued tasks, not the one currently running.
        return executor.getQueue().size();
    }

    private Connection connection() throws SQLException {
        // En MySQL se valida la conexión antes de usarla y se reabre si ya no sirve; en SQLite
        // basta con ver si está cerrada.
        if (connection != null && connectionFactory.dialect() == Dialect.MYSQL) {
            // isValid waits up to 2 seconds. A dead connection is closed and set to null, so the
            // next check reopens it.
            if (!connection.isValid(2)) {
                closeConnectionQuietly();
            }
        }
        // A failing open propagates out of the task, so that task's future fails and the next task
        // tries again.
        if (connection == null || connection.isClosed()) {
            connection = connectionFactory.open();
        }
        return connection;
    }

    /**
     * Cierre definitivo: espera a las tareas pendientes y cierra la conexión.
     *
     * @return {@code true} si terminó a tiempo; {@code false} si hubo que forzar.
     */
    public boolean shutdown(Duration timeout) {
        // Only the first call does the work; later calls return true at once, whatever the first
        // call returned.
        if (!closed.compareAndSet(false, true)) {
            return true;
        }
        // shutdown still runs queued tasks but refuses new ones. shutdownNow below interrupts the
        // running task and returns the queued ones unrun.
        executor.shutdown();
        boolean drained = awaitTermination(timeout);
        if (!drained) {
            // La hebra no terminó a tiempo: se interrumpe y se descartan las pendientes.
            List<Runnable> dropped = executor.shutdownNow();
            logger.severe("La base de datos no terminó en " + timeout.toSeconds()
                    + " s; se descartan " + dropped.size() + " operación(es) pendiente(s)");
            // Breve margen para que la interrupción surta efecto antes de cerrar.
            awaitTermination(Duration.ofSeconds(1));
        }
        closeConnectionQuietly();
        return drained;
    }

    private boolean awaitTermination(Duration timeout) {
        try {
            return executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the wait counts as not drained.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void closeConnectionQuietly() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error al cerrar la conexión SQLite", e);
        } finally {
            // Cleared even when close fails, so the next use opens a new connection.
            connection = null;
        }
    }

    @Override
    public void close() {
        // Gives try-with-resources and other AutoCloseable callers a 10-second limit.
        shutdown(Duration.ofSeconds(10));
    }
}
