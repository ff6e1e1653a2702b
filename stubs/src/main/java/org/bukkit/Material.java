// Stand-in for Bukkit's Material (stubs/): the materials that the config, the README and the tests name.
package org.bukkit;

public enum Material {
    AIR, WATER, STONE, OAK_LOG, BIRCH_LOG, BREAD, APPLE, CRAFTING_TABLE, IRON_SWORD, LEATHER_BOOTS, FISHING_ROD, WHEAT,
    PLAYER_HEAD, BARRIER, GRAY_STAINED_GLASS_PANE
}
