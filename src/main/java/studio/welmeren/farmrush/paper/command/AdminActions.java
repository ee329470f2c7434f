package studio.welmeren.farmrush.paper.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * Operaciones administrativas sobre el plugin: recarga, paquete de recursos y
 * diagnóstico.
 */
public interface AdminActions {

    /** Recarga la configuración e informa a {@code sender}. */
    void reloadSettings(CommandSender sender);

    /** Activa o desactiva el paquete de recursos; sin valor, lo alterna. */
    void texturePack(CommandSender sender, Boolean enabled);

    /** Líneas de diagnóstico para mostrar al staff. */
    List<Component> diagnostics();
}
