// Stand-in for the PlaceholderAPI plugin (stubs/): holds the registered expansions and replaces each
// %identifier_params% in a text with what the expansion of that identifier answers.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPI extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    public PlaceholderAPI() { init(new PluginDescriptionFile("PlaceholderAPI", "stand-in", List.of()), null); }

    private static PlaceholderAPI installed() { return (PlaceholderAPI) Bukkit.getPluginManager().getPlugin("PlaceholderAPI"); }

    /**
     * Always stores the expansion and returns true, replacing any expansion with the same
     * identifier. In PlaceholderAPI, registration can fail and return false.
     */
    public static boolean registerExpansion(PlaceholderExpansion expansion) { installed().expansions.put(expansion.getIdentifier().toLowerCase(), expansion); return true; }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = installed().expansions.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(result).toString();
    }
}
