/*
 * Connects optional plugins to the game through settings read from one configuration section. It
 * resolves and caches configured items, applies entity models through Models, spawns MythicMobs
 * mobs, and pays rewards through Vault and console commands. It also detects Bedrock players
 * through Floodgate or Geyser and builds GUI titles from Nexo glyphs or a resource-pack font. The
 * config, the item cache and the set of warned messages are shared state. reload swaps the config
 * and clears both, so references resolve again and warnings can repeat. Failures never escape:
 * callers get empty, false or the fallback, and warnOnce logs the problem a single time.
 */
package studio.welmeren.farmrush.paper.hook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reflexión a plugins opcionales: modelos de estaciones, animales y bots
 * (ModelEngine/BetterModel), mobs de animales (MythicMobs), dinero por Vault, glifos de GUI
 * (Nexo o resource pack) y soporte Bedrock (Floodgate/Geyser).
 *
 * <p>Configuración en {@code integrations.yml} ({@code items:}, {@code animals:},
 * {@code stations:}, {@code bots.model}, {@code rewards:}, {@code bedrock:}, {@code gui:}). Las referencias
 * {@code <plugin>:<id>} se resuelven con {@link CustomItems} (MythicMobs/Crucible, ItemsAdder,
 * Nexo, Oraxen, MMOItems, HeadDatabase).</p>
 */
public final class Integrations {

    private final Server server;
    private final Logger logger;
    /**
     * Not final because reload replaces it. setTexturePack also writes into it.
     */
    private ConfigurationSection config;

    /** Caché de ítems ya resueltos; se entregan clones. */
    private final Map<String, ItemStack> items = new HashMap<>();
    /** Avisos únicos por referencia/problema. */
    private final Set<String> warned = new HashSet<>();

    public Integrations(Server server, Logger logger, ConfigurationSection config) {
        this.server = Objects.requireNonNull(server, "server");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.config = Objects.requireNonNull(config, "config");
    }

    // ===== ítems =====

    /** Ítem configurado para {@code key}; fallback con el material suministrado. Siempre no-null. */
    public ItemStack item(String key, Material fallback) {
        // A missing key and a blank value both give the fallback. The config path is passed along
        // only to label warnings.
        String reference = config.getString("items." + key, "");
        if (reference.isBlank()) return new ItemStack(fallback);
        return reference(reference, "items." + key).orElseGet(() -> new ItemStack(fallback));
    }

    /**
     * Resuelve una referencia al ítem externo; vacío con aviso único si no se puede. Soporta
     * {@code vanilla:MATERIAL} / {@code vanilla:MATERIAL:custom-model-data} y {@code <plugin>:<id>}.
     */
    public Optional<ItemStack> reference(String reference, String where) {
        // The cache is keyed by the reference text, so two keys naming the same reference share
        // one entry. Failures are not cached; they are tried again on every call but warned about
        // only once.
        ItemStack cached = items.get(reference);
        if (cached == null) {
            // References starting with "modeldata:" also go to vanilla, which reads the material
            // from the second part whatever the prefix. "modeldata:PAPER:7" gives PAPER with model
            // data 7.
            CustomItems.Result result = reference.startsWith("vanilla:") || reference.startsWith("modeldata:")
                    ? vanilla(reference) : CustomItems.resolve(reference);
            if (result.status() != CustomItems.Status.OK) {
                warnOnce(where + " «" + reference + "»: " + result.detail());
                return Optional.empty();
            }
            cached = result.item();
            // The amount is set to 1 so the cached template is always a single item, whatever
            // count the provider returned.
            cached.setAmount(1);
            items.put(reference, cached);
        }
        // Callers get a clone, so changing its amount or meta leaves the cached template as it
        // was.
        return Optional.of(cached.clone());
    }

    /** MiniMessage con las etiquetas de Nexo ({@code <glyph:>}, {@code <shift:>}) si Nexo está activo. */
    public Component miniMessage(String text, TagResolver resolver) {
        // Nexo parsing is tried only when a Nexo tag appears and Nexo is enabled. If it returns
        // null, plain MiniMessage is used instead.
        if ((text.contains("<glyph:") || text.contains("<shift:"))
                && server.getPluginManager().isPluginEnabled("Nexo")) {
            Component parsed = parseNexoMiniMessage(text, resolver);
            if (parsed != null) return parsed;
        }
        return MiniMessage.miniMessage().deserialize(text, resolver);
    }

    /** {@code vanilla:MATERIAL[:custom-model-data]} — base vanilla con modelo custom opcional. */
    private static CustomItems.Result vanilla(String reference) {
        // Splits on every colon. "vanilla:DIAMOND:1001" gives three parts; a fourth part is
        // rejected. "vanilla:" gives a single part because trailing empty strings are dropped, so
        // the material is null.
        String[] parts = reference.split(":");
        Material material = parts.length < 2 ? null : Material.matchMaterial(parts[1]);
        if (material == null || material.isAir() || parts.length > 3) {
            return new CustomItems.Result(CustomItems.Status.NOT_FOUND, null,
                    "usa vanilla:MATERIAL o vanilla:MATERIAL:custom-model-data");
        }
        ItemStack item = new ItemStack(material);
        if (parts.length == 3) {
            try {
                ItemMeta meta = item.getItemMeta();
                // The number is trimmed before parsing. A non-numeric value returns NOT_FOUND
                // rather than throwing.
                meta.setCustomModelData(Integer.parseInt(parts[2].trim()));
                item.setItemMeta(meta);
            } catch (NumberFormatException e) {
                return new CustomItems.Result(CustomItems.Status.NOT_FOUND, null,
                        "custom-model-data no es un número: " + parts[2]);
            }
        }
        return new CustomItems.Result(CustomItems.Status.OK, item, "");
    }

    // ===== modelos 3D =====

    /** true si "stations.<estación>" tiene una referencia {@code <plugin>:<id>}. */
    public boolean hasStationModel(String station) {
        // Checks only for a colon, not whether the provider is supported or its plugin installed.
        return config.getString("stations." + station, "").contains(":");
    }

    /** Modelo de una estación: mismo formato en "stations.<estación>". true si se aplicó. */
    public boolean applyStationModel(String station, Entity body) {
        return applyModelAt("stations." + station, body);
    }

    /** Modelo de la etapa de un animal: "modelengine:<id>" o "bettermodel:<id>" en "animals.<tipo>". */
    public void applyModel(String animal, Entity body) {
        applyModelAt("animals." + animal, body);
    }

    /** Modelo de los bots: mismo formato en "bots.model". true si se aplicó. */
    public boolean applyBotModel(Entity body) {
        return applyModelAt("bots.model", body);
    }

    /** "modelengine:<id>" / "bettermodel:<id>" en la ruta indicada; no hace nada si vacío o incompleto. */
    private boolean applyModelAt(String path, Entity body) {
        // A missing path reads as "", has no colon and returns false without a warning. An
        // unsupported provider also falls through to false silently. A supported provider whose
        // plugin is missing warns through enabled.
        String reference = config.getString(path, "");
        int colon = reference.indexOf(':');
        if (colon < 0) return false;
        String provider = reference.substring(0, colon).toLowerCase(Locale.ROOT);
        String id = reference.substring(colon + 1).trim();
        try {
            if (provider.equals("modelengine") && enabled("ModelEngine", reference)) {
                Models.modelEngine(body, id);
                return true;
            }
            if (provider.equals("bettermodel") && enabled("BetterModel", reference)) {
                Models.betterModel(body, id);
                return true;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The cause is unwrapped one level when present, so reflective wrappers show the
            // underlying error.
            warnOnce(path + " «" + reference + "»: " + (e.getCause() != null ? e.getCause() : e));
        }
        return false;
    }

    /**
     * Checks that the plugin is enabled and, as a side effect, warns once when it is not.
     */
    private boolean enabled(String plugin, String reference) {
        boolean enabled = server.getPluginManager().isPluginEnabled(plugin);
        if (!enabled) warnOnce("«" + reference + "»: " + plugin + " no está instalado");
        return enabled;
    }

    // ===== animales =====

    /** Invoca el mob del animal por MythicMobs; vacío con aviso si no hay plugin o mob. */
    public Optional<Entity> spawnAnimal(String animal, Location at) {
        String reference = config.getString("animals." + animal, "");
        // The entry may be "mythic:<mob>" or a bare mob name. Anything still containing a colon
        // after that prefix is stripped, such as "modelengine:cow", belongs to another provider.
        // This lets one animals entry hold either a mob or a model.
        String mob = reference.startsWith("mythic:") ? reference.substring("mythic:".length()) : reference;
        // Vacío o referencia de otro proveedor: no es un mob de MythicMobs.
        if (mob.isBlank() || mob.contains(":")) return Optional.empty();
        if (!server.getPluginManager().isPluginEnabled("MythicMobs")) {
            warnOnce("animals." + animal + ": MythicMobs no está instalado");
            return Optional.empty();
        }
        try {
            // MythicMobs 5.x: APIHelper#spawnMythicMob(String, Location).
            Class<?> mythic = Reflect.find("io.lumine.mythic.bukkit.MythicBukkit");
            if (mythic == null) {
                throw new ClassNotFoundException("io.lumine.mythic.bukkit.MythicBukkit (se necesita MythicMobs 5+)");
            }
            Object inst = Reflect.call(mythic, "inst");
            Object helper = Reflect.call(inst, "getAPIHelper");
            // Calls the APIHelper's spawnMythicMob with the mob name and location. A result that
            // is not an Entity is warned about once and ends as empty.
            Object spawned = Reflect.call(helper, "spawnMythicMob", mob, at);
            if (spawned instanceof Entity entity) return Optional.of(entity);
            warnOnce("animals." + animal + ": MythicMobs no creó «" + mob + "»");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("animals." + animal + " «" + mob + "»: " + (e.getCause() != null ? e.getCause() : e));
        }
        return Optional.empty();
    }

    // ===== recompensas =====

    /** Recompensas de participación y de la posición alcanzada. */
    public void reward(OfflinePlayer player, int position, long coins) {
        // Participation is granted on every call. The position path adds something only if it is
        // configured; a missing section gives money 0 and no commands.
        grant("rewards.participation", player, position, coins);
        grant("rewards.positions." + position, player, position, coins);
    }

    private void grant(String path, OfflinePlayer player, int position, long coins) {
        // Money is deposited only when the configured amount is positive.
        double money = config.getDouble(path + ".money", 0.0);
        if (money > 0) deposit(player, money);
        for (String command : commands(path, player.getName(), position, coins)) {
            // Commands run as the console, in list order.
            server.dispatchCommand(server.getConsoleSender(), command);
        }
    }

    /** Comandos ya con %player%/%position%/%coins% sustituidos. */
    List<String> commands(String path, String player, int position, long coins) {
        List<String> result = new ArrayList<>();
        // When the player's name is null, no commands are built, though grant may still deposit
        // money.
        if (player == null) return result; // sin nombre conocido: nada que ejecutar
        // Each placeholder is replaced everywhere in the command. With position 2 and coins 150,
        // "say %player% %position% %coins%" becomes "say <name> 2 150".
        for (String command : config.getStringList(path + ".commands")) {
            result.add(command.replace("%player%", player)
                    .replace("%position%", Integer.toString(position))
                    .replace("%coins%", Long.toString(coins)));
        }
        return result;
    }

    private void deposit(OfflinePlayer player, double money) {
        try {
            // The Vault Economy interface is looked up by name. If the class or a registered
            // provider is missing, there is one warning and no deposit.
            Class<?> economy = Reflect.find("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> provider = economy == null ? null
                    : server.getServicesManager().getRegistration(economy);
            if (provider == null) {
                warnOnce("rewards.money: no hay economía de Vault disponible");
                return;
            }
            // Calls the provider's depositPlayer with the player and amount through
            // Reflect.callNumeric. The result is ignored.
            Reflect.callNumeric(provider.getProvider(), "depositPlayer", player, money);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("rewards.money: " + e);
        }
    }

    // ===== Bedrock =====

    private boolean geyserInstalled() {
        return server.getPluginManager().isPluginEnabled("Geyser-Spigot")
                || server.getPluginManager().isPluginEnabled("floodgate");
    }

    /** "auto" (por defecto) usa el valor detectado; si no, sólo "true" activa. */
    private boolean flag(String path, boolean automatic) {
        // config.get may hold a Boolean or a String, and String.valueOf makes both comparable.
        // Absent gives "auto", which yields the detected value. Boolean true gives "true". Any
        // other text, such as "yes", gives false.
        String value = String.valueOf(config.get(path, "auto"));
        return value.equalsIgnoreCase("auto") ? automatic : value.equalsIgnoreCase("true");
    }

    public boolean droppedItems() {
        // In auto mode this is on when Geyser or Floodgate is enabled, unless Scaffolding is
        // enabled too.
        return flag("bedrock.dropped-items", geyserInstalled()
                && !server.getPluginManager().isPluginEnabled("Scaffolding"));
    }

    public boolean extraButtons(UUID player) {
        // In auto mode this is decided per player by isBedrock.
        return flag("bedrock.extra-buttons", isBedrock(player));
    }

    /** Floodgate o, en su defecto, Geyser; false si ninguno está disponible o falla. */
    public boolean isBedrock(UUID player) {
        try {
            // Floodgate is checked first. If floodgate is enabled but its API class is absent, the
            // Geyser check still runs.
            if (server.getPluginManager().isPluginEnabled("floodgate")) {
                Class<?> api = Reflect.find("org.geysermc.floodgate.api.FloodgateApi");
                if (api != null) {
                    Object instance = Reflect.call(api, "getInstance");
                    return Boolean.TRUE.equals(Reflect.call(instance, "isFloodgatePlayer", player));
                }
            }
            if (!server.getPluginManager().isPluginEnabled("Geyser-Spigot")) return false;
            Class<?> api = Reflect.find("org.geysermc.geyser.api.GeyserApi");
            if (api == null) return false;
            Object instance = Reflect.call(api, "api");
            return Boolean.TRUE.equals(Reflect.call(instance, "isBedrockPlayer", player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure is logged once with the exception text and treated as not Bedrock.
            warnOnce("bedrock: " + e);
            return false;
        }
    }

    /**
     * Font used for resource-pack titles.
     */
    private static final Key RESOURCE_PACK_GUI_FONT = Key.key("farmrush", "gui");
    /**
     * Default Nexo glyph ids per menu. Its "-4r" keys also decide which menus have a four-row
     * variant, in resource-pack mode as well.
     */
    private static final Map<String, String> DEFAULT_NEXO_GLYPHS = Map.of(
            "modes", "farmrush_modes",
            "feeder", "farmrush_farm",
            "upgrades", "farmrush_upgrades",
            "storage", "farmrush_storage",
            "storage-4r", "farmrush_storage_4r",
            "market", "farmrush_market",
            "market-4r", "farmrush_market_4r",
            "contracts", "farmrush_contracts");
    /**
     * Title character per menu in the GUI font. Its keys match DEFAULT_NEXO_GLYPHS.
     */
    private static final Map<String, Character> RESOURCE_PACK_GLYPHS = Map.of(
            "modes", '\uE801',
            "feeder", '\uE802',
            "upgrades", '\uE803',
            "storage", '\uE804',
            "storage-4r", '\uE805',
            "market", '\uE806',
            "market-4r", '\uE807',
            "contracts", '\uE808');

    public boolean texturePackEnabled() {
        // Defaults to true when the setting is absent.
        return config.getBoolean("gui.texture-pack", true);
    }

    public void setTexturePack(boolean enabled) {
        // Changes only the in-memory section; nothing here saves it, and reload replaces the
        // section.
        config.set("gui.texture-pack", enabled);
    }

    public void reload(ConfigurationSection fresh) {
        // Both caches are cleared so items resolve against the new config and earlier warnings can
        // be logged again.
        this.config = Objects.requireNonNull(fresh, "fresh");
        items.clear();
        warned.clear();
    }

    private String guiMode() {
        // With the texture pack off, the mode is always "vanilla", whatever gui.mode says.
        if (!config.getBoolean("gui.texture-pack", true)) return "vanilla";
        return config.getString("gui.mode", "auto").trim().toLowerCase(Locale.ROOT);
    }

    public boolean usesGlyphGui() {
        // "auto" behaves exactly like "nexo" and never chooses the resource pack. "vanilla" and
        // unknown modes give false.
        return switch (guiMode()) {
            case "nexo" -> server.getPluginManager().isPluginEnabled("Nexo");
            case "resourcepack" -> true;
            case "auto" -> server.getPluginManager().isPluginEnabled("Nexo");
            default -> false;
        };
    }

    public Component menuTitle(String menuKey, int rows, Component fallback) {
        String mode = guiMode();
        boolean useNexo = ("nexo".equals(mode) || "auto".equals(mode))
                && server.getPluginManager().isPluginEnabled("Nexo");
        boolean useResourcePack = "resourcepack".equals(mode);
        if (!useNexo && !useResourcePack) return fallback;
        // With four or more rows, the "-4r" variant is used when one exists. ("storage", 5)
        // becomes "storage-4r", while ("modes", 6) stays "modes".
        String resolvedKey = rows >= 4 && DEFAULT_NEXO_GLYPHS.containsKey(menuKey + "-4r")
                ? menuKey + "-4r" : menuKey;
        // Defaults to -8 pixels when gui.shift is absent.
        int shift = config.getInt("gui.shift", -8);
        if (useNexo) {
            // gui.glyphs.<key> overrides the default glyph id. A blank result falls back to the
            // given title.
            String glyphId = config.getString("gui.glyphs." + resolvedKey,
                    DEFAULT_NEXO_GLYPHS.getOrDefault(resolvedKey, ""));
            if (glyphId.isBlank()) return fallback;
            // With shift -8 and "farmrush_market", this builds
            // "<white><shift:-8><glyph:farmrush_market>".
            String mini = "<white><shift:" + shift + "><glyph:" + glyphId + ">";
            Component parsed = parseNexoMiniMessage(mini, TagResolver.empty());
            return parsed != null ? parsed : fallback;
        }
        Character glyphChar = RESOURCE_PACK_GLYPHS.get(resolvedKey);
        if (glyphChar == null) return fallback;
        // The shift characters come before the glyph. A menu without an entry in
        // RESOURCE_PACK_GLYPHS got the fallback above.
        return Component.text(resourcePackShift(shift) + glyphChar, NamedTextColor.WHITE)
                .font(RESOURCE_PACK_GUI_FONT);
    }

    private static String resourcePackShift(int pixels) {
        StringBuilder out = new StringBuilder();
        int remaining = pixels;
        while (remaining <= -8) {
            out.append('\uF001');
            remaining += 8;
        }
        while (remaining < 0) {
            out.append('\uF002');
            remaining++;
        }
        while (remaining > 0) {
            out.append('\uF003');
            remaining--;
        }
        return out.toString();
    }

    /**
     * Tries three routes in order: Nexo's own MiniMessage through INSTANCE.getMINI_MESSAGE, which
     * honours the resolver, then a static parseMiniMessage, then parseMiniMessage on INSTANCE. The
     * last two ignore the resolver. Returning null tells callers to use their fallback.
     */
    private Component parseNexoMiniMessage(String text, TagResolver resolver) {
        try {
            Class<?> utils = Reflect.find("com.nexomc.nexo.utils.AdventureUtils");
            if (utils == null) {
                warnOnce("gui.mode=nexo: no se encontró com.nexomc.nexo.utils.AdventureUtils");
                return null;
            }
            Object result;
            try {
                Object instance = utils.getField("INSTANCE").get(null);
                Object nexoMini = utils.getMethod("getMINI_MESSAGE").invoke(instance);
                // If getMINI_MESSAGE returns something other than a MiniMessage, parseMiniMessage
                // is tried instead.
                if (nexoMini instanceof MiniMessage nexo) return nexo.deserialize(text, resolver);
            } catch (NoSuchMethodException | NoSuchFieldException ignored) {
                // Sin MINI_MESSAGE accesible: se recurre a parseMiniMessage.
            }
            try {
                result = Reflect.call(utils, "parseMiniMessage", text);
            } catch (NoSuchMethodException ignored) {
                Object instance = utils.getField("INSTANCE").get(null);
                result = Reflect.call(instance, "parseMiniMessage", text);
            }
            if (result instanceof Component component) return component;
            warnOnce("gui.mode=nexo: AdventureUtils.parseMiniMessage no devolvió un Component");
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("gui.mode=nexo: " + (e.getCause() != null ? e.getCause() : e));
            return null;
        }
    }

    public boolean isOpenableNexoBlock(Block block) {
        // Defaults to true. Only Openable blocks are sent to NexoBlocks.isCustomBlock, and only
        // while Nexo is enabled.
        if (!config.getBoolean("scenery.nexo-doors", true)) return false;
        if (!(block.getBlockData() instanceof Openable) || !server.getPluginManager().isPluginEnabled("Nexo")) {
            return false;
        }
        try {
            Class<?> blocks = Reflect.find("com.nexomc.nexo.api.NexoBlocks");
            return blocks != null && Boolean.TRUE.equals(Reflect.call(blocks, "isCustomBlock", block));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce("scenery.nexo-doors: " + e);
            return false;
        }
    }

    // ===== utilidades =====

    private void warnOnce(String message) {
        // Set.add returns false for a repeat, so each exact message is logged once until reload.
        // The same problem with different exception text logs again.
        if (warned.add(message)) {
            logger.warning("integrations.yml: " + message);
        }
    }

}
