// Stand-in for Bukkit's Location (stubs/).
package org.bukkit;

public class Location {
    private final double x, y, z;

    /**
     * There is no world, unlike Bukkit's Location(World, x, y, z).
     */
    public Location(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
}
