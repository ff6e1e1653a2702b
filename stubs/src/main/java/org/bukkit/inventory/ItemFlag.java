// Stand-in for Bukkit's ItemFlag (stubs/).
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_POTION_EFFECTS }
