// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

import standin.StandInServer;
import standin.Text;
import standin.inventory.StandInInventory;
import standin.inventory.StandInPlayerInventory;
import standin.inventory.StandInView;
import standin.world.StandInWorld;

/** An online player; everything it is shown is printed as "[Name] ..." lines. */
public final class StandInPlayer extends Entities.Living implements Player {
    /** What the server keeps of a player between sessions. */
    public record Saved(ItemStack[] contents, Location location, GameMode mode, int food, float saturation, int level, float exp) {
    }

    private final StandInServer server;
    private final String name;
    private boolean op, online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20, level;
    private float saturation = 5, exp;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView craftingView;
    private StandInView view;
    private ItemStack cursor;
    private Scoreboard scoreboard;
    private final Map<BossBar, BossBar.Listener> bossBars = new LinkedHashMap<>();
    private final Map<BossBar, String> barShown = new java.util.HashMap<>();
    private final java.util.Set<BossBar> barChanged = new java.util.LinkedHashSet<>();
    private String lastActionBar;
    private long lastActionBarTick;

    public StandInPlayer(StandInServer server, StandInWorld world, UUID id, String name, boolean op, Saved saved) {
        super(world, saved == null ? world.getSpawnLocation() : saved.location(), EntityType.PLAYER, id, 20);
        this.server = server;
        this.name = name;
        this.op = op;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.craftingView = new StandInView(new StandInInventory(5, this, InventoryType.CRAFTING, Component.text("Crafting")),
                inventory, this, Component.text("Crafting"));
        this.view = craftingView;
        if (saved != null) {
            inventory.setContents(saved.contents());
            gameMode = saved.mode();
            food = saved.food();
            saturation = saved.saturation();
            level = saved.level();
            exp = saved.exp();
        }
    }

    public Saved save() {
        return new Saved(inventory.getContents(), getLocation(), gameMode, food, saturation, level, exp);
    }

    private void show(String line) { server.print("[" + name + "] " + line); }

    /** Leaves: closes any open view without a word and stops being online. */
    public void disconnect() {
        if (view != craftingView) {
            view.getTopInventory().removeViewer(this);
            view = craftingView;
        }
        online = false;
        removed = true;
        world.forget(this);
    }

    // ---- identity and permissions

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public void setOp(boolean value) { this.op = value; }

    @Override
    public boolean hasPermission(String node) { return server.hasPermission(op, node); }

    @Override
    public StandInServer getServer() { return server; }

    /**
     * Always 1.8 in this stub, while a real player's height follows its pose, for example lower
     * while sneaking or swimming.
     */
    @Override
    public double getHeight() { return 1.8; }

    @Override
    public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }

    @Override
    public String describe() { return name; }

    // ---- what the player is shown

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(Text.plainLegacy(message))); }

    @Override
    public void sendMessage(Component message) {
        for (String line : Text.plain(message).split("\n", -1)) show("chat: " + line);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    /** The same text again within 2 seconds is still on screen, so it is not printed twice. */
    @Override
    public void sendActionBar(Component message) {
        String text = Text.plain(message);
        long now = server.currentTick();
        if (!text.equals(lastActionBar) || now - lastActionBarTick > 40) show("actionbar: " + text);
        lastActionBar = text;
        lastActionBarTick = now;
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + Text.plain(title.title()) + " | " + Text.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        synchronized (bossBars) {
            if (bossBars.containsKey(bar)) return;
            BossBar.Listener listener = new BossBar.Listener() {
                @Override
                public void bossBarNameChanged(BossBar b, Component oldName, Component newName) { changed(b); }

                @Override
                public void bossBarProgressChanged(BossBar b, float oldProgress, float newProgress) { changed(b); }
            };
            bossBars.put(bar, listener);
            bar.addListener(listener);
        }
        showBar(bar);
    }

    private void changed(BossBar bar) {
        synchronized (bossBars) {
            barChanged.add(bar);
        }
    }

    private void showBar(BossBar bar) {
        String text = Text.plain(bar.name()) + " (" + Text.num(bar.progress()) + ")";
        synchronized (bossBars) {
            if (!bossBars.containsKey(bar) || text.equals(barShown.put(bar, text))) return;
        }
        show("bossbar: " + text);
    }

    /** Prints the boss bars that changed since the last call (the server calls it after each tick and console line). */
    public void flush() {
        List<BossBar> changed;
        synchronized (bossBars) {
            changed = new ArrayList<>(barChanged);
            barChanged.clear();
        }
        changed.forEach(this::showBar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener;
        synchronized (bossBars) {
            listener = bossBars.remove(bar);
            barShown.remove(bar);
            barChanged.remove(bar);
        }
        if (listener == null) return;
        bar.removeListener(listener);
        show("bossbar hidden: " + Text.plain(bar.name()));
    }

    public List<BossBar> bossBars() {
        synchronized (bossBars) {
            return new ArrayList<>(bossBars.keySet());
        }
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        // Sounds are accepted and not printed.
    }

    /** Adventure sounds (the plug-in's music) are printed: what starts and what is stopped. */
    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, net.kyori.adventure.sound.Sound.Emitter emitter) {
        show("sound: " + sound.name().asString() + " (" + sound.source().name().toLowerCase(java.util.Locale.ROOT) + ", volume " + Text.num(sound.volume()) + ")");
    }

    @Override
    public void stopSound(net.kyori.adventure.sound.SoundStop stop) {
        show("sound stop: " + (stop.sound() != null ? stop.sound().asString() : stop.source() != null ? stop.source().name().toLowerCase(java.util.Locale.ROOT) : "all"));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
        // Particles are accepted and not printed.
    }

    @Override
    public PlayerResourcePackStatusEvent.Status getResourcePackStatus() { return null; }

    // ---- inventories

    @Override
    public StandInPlayerInventory getInventory() { return inventory; }

    @Override
    public StandInView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory inv = (StandInInventory) inventory;
        // No inventory event is fired here, while Paper fires an InventoryOpenEvent that a
        // listener can cancel.
        if (view != craftingView) view.getTopInventory().removeViewer(this);
        view = new StandInView(inv, this.inventory, this, inv.title());
        inv.addViewer(this);
        show("opens: " + Text.plain(inv.title()));
        inv.describe().forEach(l -> show("  " + l));
        return view;
    }

    @Override
    public void closeInventory() {
        // Paper fires an InventoryCloseEvent when a plug-in closes the view; this stub only swaps
        // back to the crafting view and prints the line.
        if (view == craftingView) return;
        view.getTopInventory().removeViewer(this);
        view = craftingView;
        if (cursor != null && !cursor.isEmpty()) inventory.addItem(cursor);
        cursor = null;
        show("closes inventory");
    }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? ItemStack.empty() : cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }

    // ---- state

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { this.gameMode = java.util.Objects.requireNonNull(mode, "mode"); }

    @Override
    public int getFoodLevel() { return food; }

    @Override
    public void setFoodLevel(int value) { this.food = value; }

    @Override
    public float getSaturation() { return saturation; }

    @Override
    public void setSaturation(float value) { this.saturation = value; }

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) {
        if (level < 0) throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        this.level = level;
    }

    @Override
    public float getExp() { return exp; }

    @Override
    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    @Override
    public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = java.util.Objects.requireNonNull(scoreboard, "scoreboard"); }

    @Override
    public boolean isValid() { return online && !removed; }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
