// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The console: every permission; its messages print as "[console] text". */
final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) { this.server = server; }

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(Text.plainLegacy(message))); }

    @Override
    public void sendMessage(Component message) {
        for (String line : Text.plain(message).split("\n", -1)) server.print("[console] " + line);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    @Override
    public Server getServer() { return server; }

    @Override
    public String getName() { return "CONSOLE"; }

    /**
     * Grants every node, even those plugin.yml defaults to false, which Bukkit's console is denied
     * although it is op.
     */
    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
