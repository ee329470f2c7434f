/*
 * Reads typed values from a ConfigNode without stopping at the first problem. Each getter goes
 * through lookup, which records the path and adds a WARNING when the key is absent. It then
 * returns the value, or calls fail to add an ERROR and return the fallback when the type or range
 * is wrong. Problems accumulate in a list that several readers may share. reportUnknownKeys
 * compares the node's leaf paths with the recorded paths, so it only gives correct results once
 * every read has been made.
 */
package studio.welmeren.farmrush.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Lector de configuración con validación acumulativa.
 *
 * <p>Un valor ausente o inválido se sustituye por el {@code fallback} de la lectura y el problema se anota en
 * la lista de problemas; la lectura sigue adelante.</p>
 *
 * <p>Lleva un registro de las rutas consultadas para poder avisar después de las claves que nadie leyó.</p>
 */
public final class ConfigReader {

    private final ConfigNode node;
    /** Sumidero de problemas, compartible entre lectores. */
    private final List<ConfigError> problems;
    private final Set<String> readPaths = new LinkedHashSet<>();

    /**
     * The sink is stored as given, so problems added here appear in the caller's list and in other
     * readers built on the same list.
     */
    public ConfigReader(ConfigNode node, List<ConfigError> sink) {
        this.node = node;
        this.problems = sink;
    }

    public ConfigReader(ConfigNode node) {
        this(node, new ArrayList<>());
    }

    public List<ConfigError> problems() {
        return problems;
    }

    /** Entero acotado. Fuera de rango devuelve {@code fallback}. */
    public int intInRange(String path, int min, int max, int fallback) {
        // The narrowing cast keeps the value intact because longInRange returns either a value
        // inside the int bounds [min, max] or the int fallback.
        return (int) longInRange(path, min, max, fallback);
    }

    public long longInRange(String path, long min, long max, long fallback) {
        // The fallback's text goes into the missing-key warning, so the message names the default
        // that will be used.
        Optional<Object> raw = lookup(path, Long.toString(fallback));
        if (raw.isEmpty()) {
            return fallback;
        }
        // Integer-typed numbers pass; Double and Float are refused even when whole, so 3.0 is an
        // error rather than 3.
        if (!(raw.get() instanceof Number number) || raw.get() instanceof Double || raw.get() instanceof Float) {
            return fail(path, "se esperaba un número entero y se encontró «" + raw.get() + "»", fallback);
        }
        long value = number.longValue();
        // Bounds are inclusive: with [1, 10], 10 is accepted, while 12 adds an ERROR and returns
        // the fallback.
        if (value < min || value > max) {
            return fail(path, "el valor " + value + " está fuera del rango [" + min + ", " + max + "]", fallback);
        }
        return value;
    }

    /** Decimal acotado; NaN se trata como fuera de rango. */
    public double doubleInRange(String path, double min, double max, double fallback) {
        Optional<Object> raw = lookup(path, Double.toString(fallback));
        if (raw.isEmpty()) {
            return fallback;
        }
        if (!(raw.get() instanceof Number number)) {
            return fail(path, "se esperaba un número y se encontró «" + raw.get() + "»", fallback);
        }
        double value = number.doubleValue();
        // NaN fails every comparison and would slip through the range test, hence the explicit
        // check.
        if (Double.isNaN(value) || value < min || value > max) {
            return fail(path, "el valor " + value + " está fuera del rango [" + min + ", " + max + "]", fallback);
        }
        return value;
    }

    /**
     * Las claves directas de la sección {@code path}. Si falta, devuelve una lista vacía y, solo con
     * {@code required}, anota un error.
     */
    public List<String> keys(String path, boolean required) {
        // Unlike lookup, an absent section adds nothing unless it is required, and then it adds an
        // ERROR; recording the section also silences unknown-key warnings for everything under it.
        readPaths.add(path);
        Optional<Object> raw = node.get(path);
        if (raw.isEmpty()) {
            if (required) {
                problems.add(ConfigError.error(node.file(), path, "falta la sección"));
            }
            return List.of();
        }
        if (!(raw.get() instanceof Map<?, ?> map)) {
            return fail(path, "se esperaba una sección y se encontró «" + raw.get() + "»", List.of());
        }
        List<String> out = new ArrayList<>();
        // Keys are turned into text, so a numeric key such as 1 comes back as "1".
        map.keySet().forEach(k -> out.add(String.valueOf(k)));
        return out;
    }

    /** Número de entradas de una lista. */
    public int listSize(String path) {
        readPaths.add(path);
        Optional<Object> raw = node.get(path);
        if (raw.isEmpty()) {
            // A missing list is always an ERROR, whereas a missing scalar is only a WARNING.
            problems.add(ConfigError.error(node.file(), path, "falta la lista"));
            return 0;
        }
        if (!(raw.get() instanceof List<?> list)) {
            return fail(path, "se esperaba una lista y se encontró «" + raw.get() + "»", 0);
        }
        return list.size();
    }

    /**
     * Una entrada de una lista por posición, como nodo aislado. Si la entrada no es una sección, se anota un
     * error y el nodo queda vacío.
     */
    public ConfigNode listElement(String path, int index) {
        // Expects listSize to have confirmed a list here: an absent path throws
        // NoSuchElementException, a non-list throws ClassCastException and a bad index throws
        // IndexOutOfBoundsException.
        Object value = ((List<?>) node.get(path).orElseThrow()).get(index);
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            m.forEach((k, v) -> map.put(String.valueOf(k), v));
        } else {
            problems.add(ConfigError.error(node.file(), path + "[" + index + "]", "se esperaba una sección"));
        }
        // The new node's file name embeds the path and index, so problems read from it point at
        // the exact list entry.
        return ConfigNode.of(node.file() + ":" + path + "[" + index + "]", map);
    }

    public boolean bool(String path, boolean fallback) {
        Optional<Object> raw = lookup(path, Boolean.toString(fallback));
        if (raw.isEmpty()) {
            return fallback;
        }
        if (raw.get() instanceof Boolean b) {
            return b;
        }
        return fail(path, "se esperaba true o false y se encontró «" + raw.get() + "»", fallback);
    }

    /** Texto no vacío y acotado en longitud. */
    public String string(String path, String fallback, int maxLength) {
        Optional<Object> raw = lookup(path, "\"" + fallback + "\"");
        if (raw.isEmpty()) {
            return fallback;
        }
        if (!(raw.get() instanceof String value)) {
            return fail(path, "se esperaba un texto y se encontró «" + raw.get() + "»", fallback);
        }
        if (value.isBlank()) {
            return fail(path, "el texto no puede estar vacío", fallback);
        }
        if (value.length() > maxLength) {
            return fail(path, "el texto supera " + maxLength + " caracteres", fallback);
        }
        return value;
    }

    /** Texto acotado en longitud que admite cualquier valor, también vacío; si falta, {@code fallback}. */
    public String optionalString(String path, String fallback, int maxLength) {
        Optional<Object> raw = lookup(path, "\"" + fallback + "\"");
        if (raw.isEmpty()) {
            return fallback;
        }
        // Any type is accepted and turned into text, so a number 42 reads as "42" without an
        // error.
        String value = String.valueOf(raw.get());
        if (value.length() > maxLength) {
            return fail(path, "el texto supera " + maxLength + " caracteres", fallback);
        }
        return value;
    }

    /**
     * Enum por su forma de configuración (minúsculas, guiones). Un valor no reconocido anota un error que
     * enumera los valores permitidos y devuelve {@code fallback}.
     */
    public <E extends Enum<E>> E enumValue(String path, Class<E> type, E fallback) {
        Optional<Object> raw = lookup(path, fallback.name().toLowerCase(Locale.ROOT));
        if (raw.isEmpty()) {
            return fallback;
        }
        // The raw value is trimmed, uppercased and has hyphens turned into underscores, so "
        // fast-lane " matches a constant named FAST_LANE.
        String wanted = String.valueOf(raw.get()).trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(wanted)) {
                return constant;
            }
        }
        List<String> allowed = new ArrayList<>();
        for (E constant : type.getEnumConstants()) {
            // The inverse mapping shows the constants in configuration form, so the error lists
            // what a user can actually write.
            allowed.add(constant.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
        return fail(path, "valor «" + raw.get() + "» no válido; valores permitidos: " + allowed, fallback);
    }

    /**
     * Marca una ruta como leída de forma explícita, para que no se avise de ella como clave desconocida.
     */
    public void claim(String path) {
        readPaths.add(path);
    }

    /** Lista de textos; cualquier elemento que no sea texto anota un error y devuelve {@code fallback}. */
    public List<String> stringList(String path, List<String> fallback) {
        Optional<Object> raw = lookup(path, fallback.toString());
        if (raw.isEmpty()) {
            return fallback;
        }
        // One non-text element rejects the whole list; there is no partial result.
        if (!(raw.get() instanceof List<?> list) || list.stream().anyMatch(v -> !(v instanceof String))) {
            return fail(path, "se esperaba una lista de textos y se encontró «" + raw.get() + "»", fallback);
        }
        return list.stream().map(String.class::cast).toList();
    }

    /** Avisa de todas las claves del archivo que no se leyeron. */
    public void reportUnknownKeys() {
        reportUnknownKeysUnder(List.of(""));
    }

    /**
     * Avisa de las claves que nadie leyó, limitado a las secciones indicadas. Así, si varios lectores
     * comparten un archivo, cada uno avisa solo de sus claves.
     *
     * @param sections secciones propias de este lector; {@code ""} abarca todo
     */
    public void reportUnknownKeysUnder(List<String> sections) {
        for (String path : node.leafPaths()) {
            boolean mine = sections.stream()
                    .anyMatch(sec -> sec.isEmpty() || path.equals(sec) || path.startsWith(sec + "."));
            if (!mine) {
                continue;
            }
            boolean known = readPaths.stream()
                    .anyMatch(read -> read.equals(path) || path.startsWith(read + "."));
            if (!known) {
                problems.add(ConfigError.warning(node.file(), path, "clave desconocida; se ignora"));
            }
        }
    }

    private Optional<Object> lookup(String path, String fallbackDescription) {
        // The path is recorded before the value is checked, so a wrongly typed value gets its
        // ERROR but no extra unknown-key WARNING.
        readPaths.add(path);
        Optional<Object> value = node.get(path);
        if (value.isEmpty()) {
            // Ausente (no inválido): se usa el valor por defecto y se registra como aviso.
            problems.add(ConfigError.warning(node.file(), path,
                    "falta la clave; se usa el valor por defecto " + fallbackDescription));
        }
        return value;
    }

    /**
     * Used by every getter: adds an ERROR rather than a WARNING and returns the fallback so
     * reading can go on.
     */
    private <T> T fail(String path, String reason, T fallback) {
        problems.add(ConfigError.error(node.file(), path, reason));
        return fallback;
    }
}
