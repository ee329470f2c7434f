/*
 * Turns a "<plugin>:<id>" reference into an ItemStack taken from another plugin, with no
 * compile-time dependency on that plugin. resolve splits the reference at its first colon and maps
 * the provider alias to a plugin name. It then checks that the plugin is enabled and hands the id
 * to one helper per plugin. Each helper finds the plugin's API class by name through Reflect and
 * calls its methods. Every outcome comes back as a Result carrying a Status and a detail text;
 * helpers report a missing API by throwing, and resolve turns that into ERROR.
 */
package studio.welmeren.farmrush.paper.hook;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Resolver de ítems desde otros plugins por referencia {@code <plugin>:<id>} vía reflexión
 * (sin dependencias a nivel de compilación); {@link Reflect} resuelve clases y métodos en runtime.
 */
public final class CustomItems {

    private CustomItems() {
    }

    /**
     * Only OK comes with a non-null item. Every other status carries null and puts the reason in
     * detail.
     */
    public enum Status {
        OK,
        UNKNOWN_PROVIDER,
        PLUGIN_MISSING,
        NOT_FOUND,
        ERROR
    }

    /** Resultado de la resolución: ítem o motivo del fallo. La instancia es nueva por llamada. */
    public record Result(Status status, ItemStack item, String detail) {
    }

    /** Proveedores soportados, para mensajes de ayuda. */
    public static final List<String> PROVIDERS =
            List.of("mythicmobs", "crucible", "itemsadder", "nexo", "oraxen", "mmoitems", "hdb");

    /** Resuelve {@code <plugin>:<id>}; los fallos de la API del plugin se devuelven como {@link Status#ERROR}. */
    public static Result resolve(String reference) {
        // A null reference, or one with no colon, is rejected before any plugin lookup, and the
        // help text lists PROVIDERS.
        if (reference == null || !reference.contains(":")) {
            return new Result(Status.UNKNOWN_PROVIDER, null, "use <plugin>:<id>, plugins: "
                    + String.join(", ", PROVIDERS));
        }
        // Only the first colon splits the reference. "mmoitems:SWORD:BLADE" gives provider
        // "mmoitems" and id "SWORD:BLADE", which mmoItems then splits again.
        int cut = reference.indexOf(':');
        // The provider is lowercased and trimmed, so " IA " matches "ia". The id is only trimmed
        // and keeps its case.
        String provider = reference.substring(0, cut).toLowerCase(Locale.ROOT).trim();
        String id = reference.substring(cut + 1).trim();

        // Several aliases map to one plugin name; "crucible" and "mythic" both reach the
        // MythicMobs helper. That name is what gets checked for being enabled and what appears in
        // messages.
        String plugin = switch (provider) {
            case "mythicmobs", "mythic", "crucible", "mythiccrucible" -> "MythicMobs";
            case "itemsadder", "ia" -> "ItemsAdder";
            case "nexo" -> "Nexo";
            case "oraxen" -> "Oraxen";
            case "mmoitems", "mmo" -> "MMOItems";
            case "hdb", "headdatabase" -> "HeadDatabase";
            default -> null;
        };
        if (plugin == null) {
            return new Result(Status.UNKNOWN_PROVIDER, null,
                    "unknown plugin «" + provider + "»; supported: " + String.join(", ", PROVIDERS));
        }
        // The empty id is checked before the plugin, so "nexo:" reports NOT_FOUND even when Nexo
        // is not enabled.
        if (id.isEmpty()) {
            return new Result(Status.NOT_FOUND, null, "empty item id");
        }
        if (!Bukkit.getPluginManager().isPluginEnabled(plugin)) {
            return new Result(Status.PLUGIN_MISSING, null, plugin + " is not installed or not enabled");
        }
        try {
            // Only six plugin names can get this far, so the default branch always means MMOItems.
            ItemStack item = switch (plugin) {
                case "MythicMobs" -> mythic(id);
                case "ItemsAdder" -> itemsAdder(id);
                case "Nexo" -> nexo(id);
                case "Oraxen" -> oraxen(id);
                case "HeadDatabase" -> headDatabase(id);
                default -> mmoItems(id);
            };
            // An air stack counts as missing, the same as null.
            if (item == null || item.getType().isAir()) {
                return new Result(Status.NOT_FOUND, null, plugin + " has no item «" + id + "» (yet)");
            }
            // The clone gives the caller its own stack, apart from the object the plugin returned.
            return new Result(Status.OK, item.clone(), "");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // InvocationTargetException is unwrapped so the detail shows what the plugin itself
            // threw. The IllegalArgumentException from mmoItems and the ClassNotFoundException
            // from the helpers also end up here as ERROR.
            Throwable c = e instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : e;
            return new Result(Status.ERROR, null, plugin + " API error: " + c);
        }
    }

    /** MythicMobs 5.x: ItemManager#getItemStack. */
    private static ItemStack mythic(String id) throws ReflectiveOperationException {
        Class<?> bukkit = Reflect.find("io.lumine.mythic.bukkit.MythicBukkit");
        if (bukkit == null) {
            // Sólo se admite la API de MythicMobs 5+.
            throw new ClassNotFoundException("io.lumine.mythic.bukkit.MythicBukkit (MythicMobs 5+ is required)");
        }
        // Chain of static inst(), then getItemManager, then getItemStack(id). A result that is not
        // an ItemStack becomes null and so NOT_FOUND.
        Object inst = Reflect.call(bukkit, "inst");
        Object manager = Reflect.call(inst, "getItemManager");
        Object result = Reflect.call(manager, "getItemStack", id);
        return result instanceof ItemStack it ? it : null;
    }

    /** ItemsAdder: CustomStack.getInstance(id). Null si no existe. */
    private static ItemStack itemsAdder(String id) throws ReflectiveOperationException {
        Class<?> custom = Reflect.find("dev.lone.itemsadder.api.CustomStack");
        if (custom == null) {
            throw new ClassNotFoundException("dev.lone.itemsadder.api.CustomStack");
        }
        Object stack = Reflect.call(custom, "getInstance", id);
        // If getItemStack returns something other than an ItemStack, the cast throws
        // ClassCastException, which resolve reports as ERROR.
        return stack == null ? null : (ItemStack) Reflect.call(stack, "getItemStack");
    }

    /** Nexo: NexoItems.itemFromId(id).build(). Null o lanza si no existe. */
    private static ItemStack nexo(String id) throws ReflectiveOperationException {
        Class<?> items = Reflect.find("com.nexomc.nexo.api.NexoItems");
        if (items == null) {
            throw new ClassNotFoundException("com.nexomc.nexo.api.NexoItems");
        }
        Object builder = Reflect.call(items, "itemFromId", id);
        return builder == null ? null : (ItemStack) Reflect.call(builder, "build");
    }

    /** Oraxen: OraxenItems.getItemById(id).build(); acepta también un Optional. */
    private static ItemStack oraxen(String id) throws ReflectiveOperationException {
        Class<?> items = Reflect.find("io.th0rgal.oraxen.api.OraxenItems");
        if (items == null) {
            throw new ClassNotFoundException("io.th0rgal.oraxen.api.OraxenItems");
        }
        Object builder = Reflect.call(items, "getItemById", id);
        // Unwrapping an Optional lets either return style of getItemById work. An empty Optional
        // becomes null, which leads to NOT_FOUND.
        if (builder instanceof Optional<?> o) {
            builder = o.orElse(null);
        }
        return builder == null ? null : (ItemStack) Reflect.call(builder, "build");
    }

    /** Head Database: new HeadDatabaseAPI().getItemHead(id). */
    private static ItemStack headDatabase(String id) throws ReflectiveOperationException {
        Class<?> api = Reflect.find("me.arcaniax.hdb.api.HeadDatabaseAPI");
        if (api == null) {
            throw new ClassNotFoundException("me.arcaniax.hdb.api.HeadDatabaseAPI");
        }
        // A new API object is built on every call through its public no-argument constructor.
        Object instance = api.getConstructor().newInstance();
        Object result = Reflect.call(instance, "getItemHead", id);
        return result instanceof ItemStack it ? it : null;
    }

    /** MMOItems: MMOItems.plugin.getItem(tipo, id) con formato "TIPO_ITEM:ID". */
    private static ItemStack mmoItems(String id) throws ReflectiveOperationException {
        // The id must contain a second colon. With none, IllegalArgumentException is thrown and
        // resolve reports ERROR rather than NOT_FOUND.
        int cut = id.indexOf(':');
        if (cut < 0) {
            throw new IllegalArgumentException("MMOItems needs mmoitems:<TYPE>:<ID>");
        }
        Class<?> main = Reflect.find("net.Indyuce.mmoitems.MMOItems");
        if (main == null) {
            throw new ClassNotFoundException("net.Indyuce.mmoitems.MMOItems");
        }
        // The static field "plugin" is read with a null receiver.
        Object plugin = main.getField("plugin").get(null);
        // Type and item are uppercased: "sword:blade" becomes type "SWORD" and item "BLADE".
        String type = id.substring(0, cut).toUpperCase(Locale.ROOT);
        String item = id.substring(cut + 1).toUpperCase(Locale.ROOT);
        Object result = Reflect.call(plugin, "getItem", type, item);
        return result instanceof ItemStack it ? it : null;
    }

}
