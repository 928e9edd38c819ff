// Stand-in for Bukkit's PluginManager: enabled plug-ins, their listeners and events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<String, JavaPlugin> enabled = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public boolean isPluginEnabled(String name) {
        return enabled.containsKey(name);
    }

    public void enableBlueMap() {
        enabled.put("BlueMap", null);
    }

    public void enablePlugin(JavaPlugin plugin) {
        enabled.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin.getName()) != null) {
            plugin.onDisable();
        }
    }

    public void disablePlugins() {
        getPlugins().forEach(this::disablePlugin);
    }

    public List<JavaPlugin> getPlugins() {
        return enabled.values().stream().filter(plugin -> plugin != null).toList();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plugin is ignored, so listeners stay registered after it is disabled, unlike Bukkit.
        listeners.add(listener);
    }

    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Only public methods are found, and there is no priority or ignoreCancelled
                // handling, unlike Bukkit.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException exception) {
                        Bukkit.getServer().print("error: " + (exception.getCause() == null ? exception : exception.getCause()));
                    }
                }
            }
        }
    }
}
