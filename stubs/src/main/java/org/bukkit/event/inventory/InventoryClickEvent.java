// Stand-in for Bukkit's InventoryClickEvent (stubs/): a click on a raw slot; the top inventory's slots come first.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot) { super(view, who); this.rawSlot = rawSlot; }
    public int getRawSlot() { return rawSlot; }
    /**
     * A bottom-inventory slot gives null here, unlike Bukkit, which returns its item.
     */
    public ItemStack getCurrentItem() { Inventory top = getView().getTopInventory(); return rawSlot < top.getSize() ? top.getItem(rawSlot) : null; }
}
