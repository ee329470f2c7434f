/*
 * An immutable tree of plain values read from one file. get walks a dotted path through nested
 * maps and returns the raw value (map, list or scalar, numbers untouched). leafPaths lists every
 * non-map value in file order; a list is one leaf, its elements are read on their own.
 */
package studio.welmeren.farmrush.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Contenido de un fichero de configuración, sin depender de Bukkit. */
public final class ConfigNode {

    private final String file;
    private final Map<String, Object> root;

    private ConfigNode(String file, Map<String, Object> root) {
        this.file = file;
        this.root = root;
    }

    public static ConfigNode of(String file, Map<String, ?> values) {
        return new ConfigNode(file, copy(values));
    }

    public static ConfigNode empty(String file) {
        return new ConfigNode(file, Map.of());
    }

    public String file() {
        return file;
    }

    public Optional<Object> get(String dottedPath) {
        Object current = root;
        for (String segment : dottedPath.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return Optional.empty();
            }
            current = map.get(segment);
        }
        return Optional.ofNullable(current);
    }

    public List<String> leafPaths() {
        List<String> out = new ArrayList<>();
        collectLeaves("", root, out);
        return out;
    }

    private static void collectLeaves(String prefix, Map<String, Object> map, List<String> out) {
        map.forEach((key, value) -> {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (value instanceof Map<?, ?> child) {
                @SuppressWarnings("unchecked")
                Map<String, Object> section = (Map<String, Object>) child;
                collectLeaves(path, section, out);
            } else if (value != null) {
                out.add(path);
            }
        });
    }

    private static Map<String, Object> copy(Map<?, ?> source) {
        Map<String, Object> out = new LinkedHashMap<>();
        source.forEach((key, value) -> out.put(String.valueOf(key), copyValue(value)));
        return Collections.unmodifiableMap(out);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            return copy(map);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(item -> out.add(copyValue(item)));
            return Collections.unmodifiableList(out);
        }
        return value;
    }
}
