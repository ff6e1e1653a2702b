// Stand-in for Bukkit's Plugin (stubs/).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    boolean isEnabled();
}
