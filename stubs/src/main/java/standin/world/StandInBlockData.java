// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.world;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;

/** A block type with its states ("axis" -> "y"); doors, trapdoors, gates and barrels are Openable. */
public class StandInBlockData implements BlockData {
    private static final Pattern FORMAT = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_]+)(?:\\[(.*)])?");
    private static final Pattern STATE = Pattern.compile("([a-z0-9_]+)=([a-z0-9_]+)");

    private final Material material;
    protected final TreeMap<String, String> states;

    StandInBlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = new TreeMap<>(states);
    }

    public static StandInBlockData of(Material material, Map<String, String> states) {
        if (!material.isBlock()) throw new IllegalArgumentException("Not a block type: " + material);
        // Only the given states are kept, plus open=false on Openable types, while real block data
        // carries every property of its type with defaults, so getAsString and equals see fewer
        // states here.
        return isOpenable(material) ? new Door(material, states) : new StandInBlockData(material, states);
    }

    static boolean isOpenable(Material m) {
        String n = m.name();
        return n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE") || m == Material.BARREL;
    }

    /** "minecraft:oak_log[axis=y]"; IllegalArgumentException when malformed or not a block. */
    public static StandInBlockData parse(String text) {
        Matcher m = FORMAT.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches() || (m.group(1) != null && !m.group(1).equals("minecraft"))) throw new IllegalArgumentException("Could not parse data: " + text);
        Material material = Material.getMaterial(m.group(2).toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Unknown block type in " + text);
        Map<String, String> states = new TreeMap<>();
        if (m.group(3) != null && !m.group(3).isEmpty()) {
            for (String part : m.group(3).split(",")) {
                Matcher s = STATE.matcher(part.trim());
                // Any key=value pair is accepted, while the server rejects properties the block
                // type does not have.
                if (!s.matches()) throw new IllegalArgumentException("Could not parse state '" + part + "' in " + text);
                states.put(s.group(1), s.group(2));
            }
        }
        return of(material, states);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        StringBuilder b = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!states.isEmpty()) {
            b.append('[');
            states.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            b.append(']');
        }
        return b.toString();
    }

    @Override
    public StandInBlockData clone() { return of(material, states); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.states.equals(states);
    }

    @Override
    public int hashCode() { return Objects.hash(material, states); }

    @Override
    public String toString() { return "BlockData{" + getAsString() + "}"; }

    static final class Door extends StandInBlockData implements Openable {
        Door(Material material, Map<String, String> states) {
            super(material, states);
            this.states.putIfAbsent("open", "false");
        }

        @Override
        public boolean isOpen() { return "true".equals(states.get("open")); }

        @Override
        public void setOpen(boolean open) { states.put("open", String.valueOf(open)); }
    }
}
