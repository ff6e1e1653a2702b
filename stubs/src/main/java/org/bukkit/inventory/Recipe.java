// Stand-in for Bukkit's Recipe (stubs/).
package org.bukkit.inventory;

public interface Recipe { ItemStack getResult(); }
