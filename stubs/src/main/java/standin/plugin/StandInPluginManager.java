// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import me.clip.placeholderapi.PlaceholderAPI;
import standin.StandInServer;

/** Loaded plug-ins, their enabling and disabling, and the event bus. */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType, EventPriority priority,
                           boolean ignoreCancelled, long order) {
    }

    public StandInPluginManager(StandInServer server) { this.server = server; }

    public synchronized void add(Plugin plugin) {
        String key = plugin.getName().toLowerCase(Locale.ROOT);
        if (plugins.containsKey(key)) throw new IllegalArgumentException("Ambiguous plugin name `" + plugin.getName() + "'");
        plugins.put(key, plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    /** Enables the loaded plug-ins, each after the (soft) dependencies it names that are loaded too. */
    public void enableAll() {
        List<Plugin> pending = new ArrayList<>(List.of(getPlugins()));
        Set<String> done = new LinkedHashSet<>();
        while (!pending.isEmpty()) {
            Plugin next = pending.stream().filter(p -> waitsFor(p).stream().allMatch(d -> done.contains(d) || getPlugin(d) == null))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            done.add(next.getName().toLowerCase(Locale.ROOT));
            enablePlugin(next);
        }
    }

    private static List<String> waitsFor(Plugin p) {
        List<String> names = new ArrayList<>(p.getDescription().getDepend());
        names.addAll(p.getDescription().getSoftDepend());
        return names.stream().map(n -> n.toLowerCase(Locale.ROOT)).toList();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        // Dependencies are checked only at enabling in this stub: a missing hard dependency logs
        // an error and leaves the plug-in disabled, whereas Bukkit refuses to load such a plug-in
        // with an UnknownDependencyException.
        for (String dep : plugin.getDescription().getDepend()) {
            if (!isPluginEnabled(dep)) {
                server.log(Level.SEVERE, "Could not enable " + plugin.getName() + ": unknown dependency " + dep, null);
                return;
            }
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, true);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, false);
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        release(plugin);
    }

    /** Takes the plug-in out (a restart); crash: without disabling it, nothing of it runs any more. */
    public synchronized void unload(Plugin plugin, boolean crash) {
        if (crash) release(plugin);
        else disablePlugin(plugin);
        plugins.remove(plugin.getName().toLowerCase(Locale.ROOT));
    }

    private void release(Plugin plugin) {
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        server.world().removeTickets(plugin);
        if (plugin instanceof BuiltinPlugin) PlaceholderAPI.unregisterAll(null);
        else PlaceholderAPI.unregisterAll(plugin.getClass().getClassLoader());
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        if (plugin instanceof BuiltinPlugin b) {
            b.setEnabled(enabled);
            return;
        }
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(plugin, enabled);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            synchronized (this) {
                handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), registrations++));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Only a synchronous event called off the main thread is refused in this stub; Bukkit also
        // throws when an asynchronous event is called from the primary thread.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        // Handlers are matched with isInstance, so one declared for a supertype receives every
        // subclass event; Bukkit instead registers through the event class's own HandlerList and
        // rejects a parameter type that has none.
        List<Handler> list = handlers.stream().filter(h -> h.eventType.isInstance(event))
                .sorted(Comparator.comparing((Handler h) -> h.priority).thenComparingLong(h -> h.order)).toList();
        for (Handler h : list) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
