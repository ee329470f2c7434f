// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml */
public final class PluginDescriptionFile implements PluginMeta {
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /**
     * The author, authors, depend and softdepend lists stay mutable in this stub, whereas Bukkit
     * hands out immutable lists.
     */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(loaded instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        name = required(map, "name").replace(' ', '_');
        if (!VALID_NAME.matcher(name).matches()) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        version = required(map, "version");
        description = map.get("description") == null ? null : map.get("description").toString();
        apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        authors = list(map, "authors");
        if (map.get("author") != null) authors.add(0, map.get("author").toString());
        depend = list(map, "depend");
        softDepend = list(map, "softdepend");
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> def = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> d) d.forEach((k, v) -> def.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), def);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) permissions.add(permission(String.valueOf(e.getKey()), e.getValue()));
        }
    }

    private static Permission permission(String node, Object value) throws InvalidDescriptionException {
        Map<?, ?> def = value instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault dflt = Permission.DEFAULT_PERMISSION;
        if (def.get("default") != null) {
            dflt = PermissionDefault.getByName(def.get("default").toString());
            if (dflt == null) throw new InvalidDescriptionException("'default' key contained unknown value for " + node);
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (def.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
        else if (def.get("children") instanceof List<?> l) l.forEach(k -> children.put(String.valueOf(k), true));
        Object desc = def.get("description");
        return new Permission(node, desc == null ? null : desc.toString(), dflt, children);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) {
        List<String> out = new ArrayList<>();
        // A lone value that is not a list becomes a one-element list in this stub, whereas Bukkit
        // rejects a non-list authors, depend or softdepend with InvalidDescriptionException.
        if (map.get(key) instanceof List<?> l) l.forEach(v -> out.add(String.valueOf(v)));
        else if (map.get(key) != null) out.add(map.get(key).toString());
        return out;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getMainClass() { return main; }

    public String getMain() { return main; }

    @Override
    public String getVersion() { return version; }

    public String getDescription() { return description; }

    public String getAPIVersion() { return apiVersion; }

    public List<String> getAuthors() { return authors; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }

    public String getFullName() { return name + " v" + version; }
}
