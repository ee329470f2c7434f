/*
 * Stand-in for the Paper server: the console server, written for this project.
 *
 *   java -jar stubs/target/paper-standin-1.0.0-server.jar [pluginJar] [runDir]
 * (defaults plugin/target/FarmRush-1.0.0.jar and run/). It loads the jar as Paper does, enables it,
 * ticks 20 times a second and runs the lines read from standard input (typed or piped; end of input
 * is "stop"). Tests use the same interpreter in-process: new Console(server).handle(line).
 *
 * Lines: /<command> | join <name> [op] | quit <name> | <name>: /<command> | <name>: click <id> |
 * <name>: hit <id> | <name>: slot <n> [left|right|shift|double] | <name>: close | <name>: tp x y z |
 * <name>: use x y z | <name>: break x y z | <name>: sign x y z l1|l2|l3|l4 | <name>: hold <material> [n] |
 * <name>: drop | <name>: swap | <name>: tab /<partial command> | entities [filter] | look <name> |
 * papi <name> <text> | explode x y z [radius] | restart [crash] | wait <seconds> | stop. Blank lines and lines starting with # are skipped.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import standin.entity.StandInEntity;
import standin.entity.StandInPlayer;
import standin.inventory.StandInInventory;
import standin.inventory.StandInView;
import standin.scoreboard.StandInScoreboard;

public final class Console {
    private final StandInServer server;

    public Console(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/FarmRush-1.0.0.jar");
        Path runDir = Path.of(args.length > 1 ? args[1] : "run");
        StandInServer server = StandInServer.start(runDir);
        server.setEcho(line -> {
            System.out.println(line);
            System.out.flush();
        });
        server.output().forEach(System.out::println); // printed before the echo: PlaceholderAPI enabling
        server.log(Level.INFO, "Stand-in Paper server, world 'world', run folder " + server.runDir(), null);
        try {
            server.loadPlugin(jar);
        } catch (RuntimeException e) {
            server.log(Level.SEVERE, "Could not load " + jar + ": " + e.getMessage(), e.getCause());
            server.shutdown();
            System.exit(1);
        }
        server.enablePlugins();
        server.setRealTime(true);
        boolean echoInput = System.console() == null;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // Same as the end of input.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        server.log(Level.INFO, "Done. Type lines (see standin.Console); 'stop' ends.", null);
        while (!server.isStopped()) {
            String line;
            try {
                line = lines.poll(server.millisToNextTick(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (line != null) {
                if (echoInput && !line.isBlank()) System.out.println("> " + line);
                console.handle(line);
            }
            if (!server.isStopped()) server.tickIfDue();
        }
        System.exit(0);
    }

    /** Runs one console line on the main thread; returns the lines printed meanwhile. */
    public List<String> handle(String line) {
        return server.capture(() -> {
            try {
                run(line.contains(": tab ") ? line.stripLeading() : line.strip());
            } catch (IllegalArgumentException e) {
                server.print("[Server] " + e.getMessage());
            } catch (RuntimeException e) {
                server.log(Level.SEVERE, "Line '" + line + "' failed", e);
            }
            server.flushPlayers();
        });
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            playerLine(player(line.substring(0, colon)), line.substring(colon + 2).stripLeading());
            return;
        }
        String[] w = line.split(" +", 3);
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                need(w, 2, "join <name> [op]");
                server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            }
            case "quit" -> server.quit(need(w, 2, "quit <name>")[1]);
            case "entities" -> entities(line.length() > 8 ? line.substring(8).strip() : "");
            case "look" -> look(player(need(w, 2, "look <name>")[1]));
            case "papi" -> {
                need(w, 3, "papi <name> <text>");
                StandInPlayer online = server.player(w[1]);
                server.print("[papi] " + PlaceholderAPI.setPlaceholders(online != null ? online : server.getOfflinePlayer(w[1]), w[2]));
            }
            case "wait" -> server.runFor((int) Math.round(Double.parseDouble(need(w, 2, "wait <seconds>")[1]) * 20));
            case "stop" -> server.shutdown();
            case "restart" -> server.restart(w.length > 1 && w[1].equalsIgnoreCase("crash"));
            case "explode" -> explode(line.split(" +"));
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    private static String[] need(String[] words, int n, String usage) {
        if (words.length < n) throw new IllegalArgumentException("Usage: " + usage);
        return words;
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private StandInEntity entity(String id) {
        StandInEntity e = server.entity(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("No entity " + id);
        return e;
    }

    private Block block(String[] w) {
        need(w, 4, "<action> x y z");
        return server.world().getBlockAt((int) Math.floor(Double.parseDouble(w[1])), (int) Math.floor(Double.parseDouble(w[2])),
                (int) Math.floor(Double.parseDouble(w[3])));
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void playerLine(StandInPlayer p, String action) {
        if (action.startsWith("/")) {
            PlayerCommandPreprocessEvent e = call(new PlayerCommandPreprocessEvent(p, action));
            if (!e.isCancelled()) server.dispatchCommand(p, e.getMessage().substring(1));
            return;
        }
        String[] w = action.split(" +");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "click" -> call(new PlayerInteractEntityEvent(p, entity(need(w, 2, "click <entity-id>")[1]), EquipmentSlot.HAND));
            case "hit" -> {
                StandInEntity target = entity(need(w, 2, "hit <entity-id>")[1]);
                PrePlayerAttackEntityEvent pre = call(new PrePlayerAttackEntityEvent(p, target, !(target instanceof Item)));
                if (pre.isCancelled()) return;
                // Every hit offers 1.0 damage to handlers, whatever is held; Paper derives the
                // damage from the weapon, its enchantments and the attack cooldown.
                EntityDamageEvent damage = call(new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
                if (!damage.isCancelled() && target instanceof LivingEntity living && !target.isInvulnerable()) {
                    living.setHealth(Math.max(0, living.getHealth() - damage.getDamage()));
                }
            }
            case "slot" -> slot(p, w);
            case "close" -> p.closeInventory();
            case "tp" -> {
                need(w, 4, "tp x y z");
                Location at = p.getLocation();
                p.teleport(new Location(server.world(), Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), at.getYaw(), at.getPitch()));
            }
            case "use" -> {
                Block b = block(w);
                ItemStack hand = p.getInventory().getItemInMainHand();
                // The face is always UP, and afterwards only an Openable block reacts; Paper uses
                // the clicked face and would also use or place the held item.
                PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.isEmpty() ? null : hand, b, BlockFace.UP, EquipmentSlot.HAND));
                BlockData data = b.getBlockData();
                if (e.useInteractedBlock() != Event.Result.DENY && data instanceof Openable o) {
                    o.setOpen(!o.isOpen());
                    b.setBlockData(o);
                }
            }
            case "break" -> {
                Block b = block(w);
                // The block just turns to air and no items drop, as they would after a survival
                // break on Paper.
                if (!call(new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR);
            }
            case "sign" -> sign(p, action);
            case "hold" -> {
                Material m = Material.matchMaterial(need(w, 2, "hold <material> [n]")[1]);
                if (m == null || !m.isItem()) throw new IllegalArgumentException("No item " + w[1]);
                p.getInventory().setItemInMainHand(new ItemStack(m, w.length > 2 ? Integer.parseInt(w[2]) : 1));
            }
            case "drop" -> {
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand.isEmpty()) return;
                p.getInventory().setItemInMainHand(null);
                Item item = server.world().dropItem(p.getLocation().add(0, 1.3, 0), hand);
                if (call(new PlayerDropItemEvent(p, item)).isCancelled()) {
                    item.remove();
                    p.getInventory().setItemInMainHand(hand);
                }
            }
            case "swap" -> {
                ItemStack main = p.getInventory().getItemInMainHand(), off = p.getInventory().getItemInOffHand();
                PlayerSwapHandItemsEvent e = call(new PlayerSwapHandItemsEvent(p, off.clone(), main.clone()));
                if (!e.isCancelled()) {
                    p.getInventory().setItemInMainHand(e.getMainHandItem());
                    p.getInventory().setItemInOffHand(e.getOffHandItem());
                }
            }
            case "tab" -> {
                String typed = action.substring(3).stripLeading();
                server.print("[" + p.getName() + "] tab: " + String.join(", ", server.tabComplete(p, typed.startsWith("/") ? typed.substring(1) : typed)));
            }
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        }
    }

    private void slot(StandInPlayer p, String[] w) {
        int raw = Integer.parseInt(need(w, 2, "slot <n> [left|right|shift|double]")[1]);
        ClickType click = switch (w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> throw new IllegalArgumentException("Click is left, right, shift or double");
        };
        StandInView view = p.getOpenInventory();
        if (raw != -999 && (raw < 0 || raw >= view.countSlots())) throw new IllegalArgumentException("No slot " + raw + " in this view");
        List<String> before = view.getTopInventory().describe();
        InventoryClickEvent e = call(new InventoryClickEvent(view, view.slotType(raw), raw, click, view.actionFor(raw, click)));
        if (!e.isCancelled()) view.apply(raw, click);
        if (p.getOpenInventory() == view && !view.isCrafting() && !view.getTopInventory().describe().equals(before)) {
            server.print("[" + p.getName() + "] sees: " + Text.plain(view.title()));
            view.getTopInventory().describe().forEach(l -> server.print("[" + p.getName() + "]   " + l));
        }
    }

    private void sign(StandInPlayer p, String action) {
        String[] w = action.split(" +", 5);
        Block b = block(w);
        if (!b.getType().name().endsWith("_SIGN")) b.setType(Material.OAK_SIGN);
        List<Component> lines = new ArrayList<>();
        String[] parts = w.length > 4 ? w[4].split("\\|", -1) : new String[0];
        for (int i = 0; i < 4; i++) lines.add(Component.text(i < parts.length ? parts[i] : ""));
        SignChangeEvent e = call(new SignChangeEvent(b, p, lines, Side.FRONT));
        if (e.isCancelled()) return;
        Sign sign = (Sign) b.getState();
        for (int i = 0; i < 4; i++) sign.getSide(Side.FRONT).line(i, e.line(i));
        sign.update(true, false);
    }

    /** A block explosion (a bed in the nether): what its handlers leave in the list within the radius turns to air. */
    private void explode(String[] w) {
        Block center = block(w);
        int r = w.length > 4 ? Integer.parseInt(w[4]) : 2;
        List<Block> blocks = new ArrayList<>();
        // The cube of side 2r+1 (125 blocks for r = 2) takes every block that is neither air nor
        // bedrock, and nothing drops; the game's explosions cast rays weighed by blast resistance
        // and drop items by yield.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            Block b = server.world().getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
            if (!b.getType().isAir() && b.getType() != Material.BEDROCK) blocks.add(b);
        }
        int found = blocks.size();
        BlockExplodeEvent e = call(new BlockExplodeEvent(center, blocks, 1f));
        if (!e.isCancelled()) e.blockList().forEach(b -> b.setType(Material.AIR));
        server.print("[Server] explosion at " + center.getX() + " " + center.getY() + " " + center.getZ() + ": "
                + (e.isCancelled() ? 0 : e.blockList().size()) + " of " + found + " blocks destroyed");
    }

    private void entities(String filter) {
        String f = filter.toLowerCase(Locale.ROOT);
        for (var e : server.world().getEntities()) {
            StandInEntity s = (StandInEntity) e;
            Location l = s.location();
            String text = s.getEntityId() + " " + s.getType() + " " + Text.num(l.getX()) + " " + Text.num(l.getY()) + " " + Text.num(l.getZ())
                    + (s.describe().isEmpty() ? "" : " " + s.describe())
                    + (s.getPersistentDataContainer().isEmpty() ? "" : " " + s.getPersistentDataContainer());
            if (f.isEmpty() || text.toLowerCase(Locale.ROOT).contains(f)) server.print("[entity] " + text);
        }
    }

    private void look(StandInPlayer p) {
        String n = "[" + p.getName() + "] ";
        Location l = p.getLocation();
        server.print(n + "look: " + p.getGameMode() + " at " + l.getWorld().getName() + " " + Text.num(l.getX()) + " " + Text.num(l.getY()) + " "
                + Text.num(l.getZ()) + ", food " + p.getFoodLevel() + ", saturation " + Text.num(p.getSaturation()) + ", level " + p.getLevel()
                + ", exp " + Text.num(p.getExp()) + (p.isOp() ? ", op" : ""));
        server.print(n + "inventory: held slot " + p.getInventory().getHeldItemSlot());
        p.getInventory().describe().forEach(s -> server.print(n + "  " + s));
        StandInView view = p.getOpenInventory();
        if (!view.isCrafting()) {
            server.print(n + "open: " + Text.plain(view.title()));
            view.getTopInventory().describe().forEach(s -> server.print(n + "  " + s));
        }
        if (p.getScoreboard() instanceof StandInScoreboard board) {
            List<String> sidebar = board.sidebar();
            if (!sidebar.isEmpty()) server.print(n + "sidebar: " + sidebar.get(0));
            sidebar.stream().skip(1).forEach(s -> server.print(n + "  " + s));
        }
        for (BossBar bar : p.bossBars()) server.print(n + "bossbar: " + Text.plain(bar.name()) + " (" + Text.num(bar.progress()) + ")");
    }
}
