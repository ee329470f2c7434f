// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            // A null executor counts as failure here, where Bukkit falls back to the owning plugin
            // as executor.
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            // A completer that returns null goes straight to player names here, where Bukkit then
            // asks a TabCompleter executor.
            if (completer != null) completions = completer.onTabComplete(sender, this, alias, args);
            else if (executor instanceof TabCompleter t) completions = t.onTabComplete(sender, this, alias, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getName(), ex);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }

    public Plugin getPlugin() { return owningPlugin; }
}
