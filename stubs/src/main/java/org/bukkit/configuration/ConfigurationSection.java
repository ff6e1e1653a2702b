// Stand-in for Bukkit's ConfigurationSection (stubs/): values of a YAML map read and written by dotted path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object o = map;
        // A path with no value gives null here even if addDefault named one, unlike Bukkit, which
        // falls back to the defaults.
        for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
        return o;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = map;
        for (int i = 0; i < keys.length - 1; i++) m = (Map<String, Object>) m.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        // A null value is stored as an entry here, where Bukkit removes the key instead.
        m.put(keys[keys.length - 1], value);
    }

    public boolean isSet(String path) { return get(path) != null; }
    /** The keys of this section; only the top level (deep false) is served. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object o = get(path); return o == null ? def : o.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) for (Object o : values) list.add(String.valueOf(o));
        return list;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map m ? new ConfigurationSection(m) : null; }
}
