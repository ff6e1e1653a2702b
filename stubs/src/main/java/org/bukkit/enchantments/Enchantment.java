// Stand-in for Bukkit's Enchantment (stubs/).
package org.bukkit.enchantments;

public enum Enchantment { DURABILITY }
