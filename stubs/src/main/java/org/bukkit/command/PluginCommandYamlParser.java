// Stand-in for the Paper server API, written for this project.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Builds the commands a plugin.yml declares (name, aliases, description, usage, permission). */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            // Throws, where Bukkit logs the illegal name and skips that command.
            if (entry.getKey().contains(":")) throw new IllegalArgumentException("Could not load command " + entry.getKey() + " for plugin " + plugin.getName() + ": Illegal Characters");
            PluginCommand cmd = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> def = entry.getValue() == null ? Map.of() : entry.getValue();
            Object aliases = def.get("aliases");
            List<String> list = new ArrayList<>();
            // Aliases containing ':' are kept, where Bukkit logs and drops them.
            if (aliases instanceof List<?> l) l.forEach(a -> list.add(String.valueOf(a)));
            else if (aliases != null) list.add(aliases.toString());
            cmd.setAliases(list);
            if (def.get("description") != null) cmd.setDescription(def.get("description").toString());
            if (def.get("usage") != null) cmd.setUsage(def.get("usage").toString());
            if (def.get("permission") != null) cmd.setPermission(def.get("permission").toString());
            if (def.get("permission-message") != null) cmd.setPermissionMessage(def.get("permission-message").toString());
            commands.add(cmd);
        }
        return commands;
    }
}
