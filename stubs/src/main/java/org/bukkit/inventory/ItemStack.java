// Stand-in for Bukkit's ItemStack (stubs/): its meta is copied in and out, as the server does.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta(); }
    public Material getType() { return type; }
    public ItemMeta getItemMeta() { return meta.clone(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta.clone(); return true; }

    @Override
    public ItemStack clone() { ItemStack copy = new ItemStack(type); copy.meta = meta.clone(); return copy; }

    @Override
    public String toString() { return type + " " + meta; }
}
