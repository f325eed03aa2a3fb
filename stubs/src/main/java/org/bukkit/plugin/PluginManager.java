// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** The plug-in registry and the event bus. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Set<String> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    public boolean isPluginEnabled(String name) { return enabled.contains(name); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Host: the registry's side of loading, enabling and disabling. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public void setEnabled(String name, boolean on) {
        if (on) enabled.add(name);
        else enabled.remove(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /**
     * Calls each handler for the event's type by priority, skipping ignoreCancelled handlers once
     * the event is cancelled. A handler's exception is thrown on to the caller.
     */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event;
    }
}
