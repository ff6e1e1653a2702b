// Stand-in for Bukkit's World (stubs/): a name, and entities spawned in it.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }
    public String getName() { return name; }
    /**
     * Ignores the location and needs a public no-argument constructor, unlike Bukkit.
     */
    public <T> T spawn(Location location, Class<T> type) {
        try { return type.getConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("Cannot spawn " + type, e); }
    }
}
