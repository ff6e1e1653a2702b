// Stand-in for Bukkit's YamlConfiguration (stubs/): loads a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    YamlConfiguration(Map<String, Object> map) { super(map); }

    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(this); }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) { return loadConfiguration(reader); }
        catch (Exception e) {
            if (file.exists()) Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        // Malformed YAML throws out of this overload here, where Bukkit logs it and returns an
        // empty configuration.
        return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> m ? keysAsStrings(m) : new LinkedHashMap<>());
    }

    private static Map<String, Object> keysAsStrings(Map<?, ?> m) {
        Map<String, Object> result = new LinkedHashMap<>();
        m.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> section ? keysAsStrings(section) : v));
        return result;
    }
}
