// Stand-in for Bukkit's PluginManager (stubs/): loads plugins through their plugin.yml, enables and disables
// them, and passes events to the @EventHandler methods that take exactly that event's class.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
        YamlConfiguration yml;
        // A jar without plugin.yml fails here with a NullPointerException, where Bukkit reports an
        // invalid plugin.
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) { yml = YamlConfiguration.loadConfiguration(reader); }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(yml.getString("name"), yml.getString("version"), yml.getStringList("authors")), loader);
        return plugin;
    }

    /**
     * A plugin is listed for getPlugin only once enabled here, where Bukkit lists it as soon as it
     * is loaded.
     */
    public void enablePlugin(JavaPlugin plugin) { plugins.put(plugin.getName(), plugin); plugin.setEnabled(true); }

    public void disablePlugin(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void disablePlugins() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        Collections.reverse(list);
        list.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            // Handlers run in registration order here; Bukkit sorts them by the priority set on
            // the annotation.
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, m));
        }
    }

    /** An exception from a handler is logged, as the server does, and the other handlers still run. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0] != event.getClass()) continue;
            try { h.method().invoke(h.listener(), event); }
            catch (ReflectiveOperationException e) { h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause()); }
        }
    }
}
