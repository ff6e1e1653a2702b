// Stand-in for Bukkit's InventoryInteractEvent (stubs/): a cancellable action in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event {
    private final InventoryView view;
    private final HumanEntity who;
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view, HumanEntity who) { this.view = view; this.who = who; }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Only a flag here, where Bukkit sets the event's result to deny.
     */
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
