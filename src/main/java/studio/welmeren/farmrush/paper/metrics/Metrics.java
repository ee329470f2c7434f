/*
 * Hands the plugin over to bStats' Bukkit metrics, which the build shades and relocates into this
 * package, and stops its reporting on shutdown. bStats reads its own plugins/bStats/config.yml,
 * where a server owner can turn it off for every plugin at once.
 */
package studio.welmeren.farmrush.paper.metrics;

import org.bukkit.plugin.java.JavaPlugin;

/** Métricas anónimas de uso (bStats). */
public final class Metrics {

    private final org.bstats.bukkit.Metrics bstats;

    public Metrics(JavaPlugin plugin, int serviceId) {
        this.bstats = new org.bstats.bukkit.Metrics(plugin, serviceId);
    }

    /** Detiene el envío periódico de datos. */
    public void shutdown() {
        bstats.shutdown();
    }
}
