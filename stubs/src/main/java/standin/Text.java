// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Text helpers for what the stand-in prints. */
public final class Text {
    private Text() {
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    public static String plainLegacy(String legacy) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacy == null ? "" : legacy));
    }

    public static String num(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
