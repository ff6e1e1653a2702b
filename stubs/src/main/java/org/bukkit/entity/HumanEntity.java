// Stand-in for Bukkit's HumanEntity (stubs/).
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
    void closeInventory();
}
