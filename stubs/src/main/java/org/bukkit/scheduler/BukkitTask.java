// Stand-in for Bukkit's BukkitTask (stubs/).
package org.bukkit.scheduler;

public interface BukkitTask {}
