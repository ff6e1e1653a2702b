// Stand-in for Bukkit's CraftItemEvent (stubs/): taking a recipe's result out of a crafting table.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, HumanEntity who) { super(new InventoryView(new Inventory(10, "Crafting")), who, 0); this.recipe = recipe; }
    public Recipe getRecipe() { return recipe; }
}
