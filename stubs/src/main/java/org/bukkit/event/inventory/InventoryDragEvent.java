// Stand-in for Bukkit's InventoryDragEvent (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * Carries no dragged slots, unlike Bukkit's.
     */
    public InventoryDragEvent(InventoryView view, HumanEntity who) { super(view, who); }
}
