// Stand-in for Bukkit's ItemMeta (stubs/): display name, lore, enchants and item flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore = new ArrayList<>();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public void setDisplayName(String name) { displayName = name; }
    /**
     * A null list throws here, where Bukkit clears the lore.
     */
    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }
    /**
     * Ignores the flag and always returns true; Bukkit refuses levels above the maximum without
     * it.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) { enchants.put(enchantment, level); return true; }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Arrays.asList(itemFlags)); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = new ArrayList<>(lore); copy.enchants = new LinkedHashMap<>(enchants); copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return "'" + displayName + "' " + lore + (hasEnchants() ? " (glows)" : ""); }
}
