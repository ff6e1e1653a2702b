// Stand-in for Bukkit's FileConfiguration (stubs/): a configuration saved as YAML, with a header and defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration extends ConfigurationSection {
    String header;
    final Map<String, Object> defaults = new LinkedHashMap<>();

    protected FileConfiguration(Map<String, Object> map) { super(map); }

    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), (header == null ? "" : "# " + header.replace("\n", "\n# ") + "\n") + new Yaml(options).dump(map));
    }
}
