// Stand-in for Bukkit's Player (stubs/): an offline-mode player. What the player would see or hear is printed
// by the server as "[name] kind: text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player extends LivingEntity implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private boolean swimming;
    private World world = new World("world");
    private Location location = new Location(0.5, 64, 0.5);
    private InventoryView view;

    public Player(String name) {
        super(EntityType.PLAYER, null); this.name = name;
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return Bukkit.getServer().getPlayer(name) == this; }
    /** An operator has every permission. */
    public boolean hasPermission(String permission) { return Bukkit.getServer().isOp(name); }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public Location getLocation() { return location; }
    /**
     * Unlike Bukkit, no teleport event is fired and nothing is returned; the location is just
     * replaced.
     */
    public void teleport(Location location) { this.location = location; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public void sendMessage(String message) { show("chat", message); }
    /**
     * The fade and stay times are ignored here; only the two texts are printed.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { show("title", title + " | " + subtitle); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { show("sound", sound + " " + volume + " " + pitch); }
    public InventoryView openInventory(Inventory inventory) { show("opens", inventory.getTitle()); return view = new InventoryView(inventory); }
    /**
     * Gives null before any openInventory and after closeInventory, where Bukkit returns the
     * player's own inventory view.
     */
    public InventoryView getOpenInventory() { return view; }
    public void closeInventory() { view = null; show("closes", "the inventory"); }
    public void chat(String message) { if (message.startsWith("/")) Bukkit.dispatchCommand(this, message.substring(1)); else show("says", message); }
    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) { show(type == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", BaseComponent.toLegacyText(components)); }
    }

    private void show(String kind, String text) { Bukkit.getServer().print("[" + name + "] " + kind + ": " + text); }
}
