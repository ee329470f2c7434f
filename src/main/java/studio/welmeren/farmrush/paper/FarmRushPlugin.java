/*
 * Bukkit entry point that starts a PluginBootstrap on enable and stops it on disable, disabling
 * the plugin itself when startup throws a BootstrapException.
 */
package studio.welmeren.farmrush.paper;

import org.bukkit.plugin.java.JavaPlugin;

import studio.welmeren.farmrush.paper.bootstrap.BootstrapException;
import studio.welmeren.farmrush.paper.bootstrap.PluginBootstrap;

/**
 * Entrada de Bukkit.
 *
 * <p>Delega el ciclo de vida en {@link PluginBootstrap}.
 */
public class FarmRushPlugin extends JavaPlugin {

    private PluginBootstrap bootstrap;

    @Override
    public void onEnable() {
        PluginBootstrap candidate = new PluginBootstrap(this);

        try {
            candidate.start();
            // Assigned only after start succeeds, so onDisable never stops a bootstrap that failed
            // to start. A failed one is stopped in the catch instead, and the onDisable that
            // disablePlugin triggers finds the field null.
            bootstrap = candidate;
        } catch (BootstrapException exception) {
            // Un error de arranque se registra con sus detalles, se deshace lo
            // iniciado y se desactiva el plugin.
            getLogger().severe(exception.getMessage());
            exception.details().forEach(detail -> getLogger().severe("  " + detail));
            candidate.stop();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (bootstrap != null) {
            bootstrap.stop();
            bootstrap = null;
        }
    }

    /** Contenedor de composición del plugin; null si no arrancó. */
    public PluginBootstrap bootstrap() {
        return bootstrap;
    }
}
