// Stand-in for the server's console (stubs/): starts a server with the plugins named, then plays each line of
// standard input as the console or a player's game client would send it, and runs a tick.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public class Console {
    public static void main(String[] args) throws Exception {
        Server server = start(new File("."), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) if (!line.isBlank()) line(server, line);
        server.stop();
        System.exit(0);
    }

    public static Server start(File folder, String... plugins) throws Exception {
        Server server = new Server(folder);
        PluginManager pm = server.getPluginManager();
        pm.enablePlugin(new PlaceholderAPI());
        for (String plugin : plugins) pm.enablePlugin(pm.loadPlugin(new File(plugin)));
        server.tick();
        return server;
    }

    public static void line(Server server, String line) {
        String[] w = line.split(" ", 3);
        String arg = w.length > 2 ? w[2] : "";
        PluginManager pm = server.getPluginManager();
        Player p = w.length > 1 ? server.getPlayer(w[1]) : null;
        if (p == null && w[0].matches("quit|world|chat|tab|break|eat|craft|kill|breed|fish|walk|swim|menu|click|drag")) { server.print("No player " + (w.length > 1 ? w[1] : "") + " is online"); return; }
        try {
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(w[1]);
                case "op" -> server.setOp(w[1]);
                case "world" -> p.setWorld(new World(arg));
                case "chat" -> p.chat(arg);
                case "tab" -> server.print("[" + p.getName() + "] completions: " + server.tabComplete(p, arg.replaceFirst("^/", "")));
                case "break" -> pm.callEvent(new BlockBreakEvent(() -> Material.valueOf(arg), p));
                case "eat" -> pm.callEvent(new PlayerItemConsumeEvent(p, new ItemStack(Material.valueOf(arg))));
                case "craft" -> pm.callEvent(new CraftItemEvent(() -> new ItemStack(Material.valueOf(arg)), p));
                case "kill" -> pm.callEvent(new EntityDeathEvent(new LivingEntity(EntityType.valueOf(arg), p)));
                case "breed" -> pm.callEvent(new EntityBreedEvent(new LivingEntity(EntityType.valueOf(arg), null), p));
                case "fish" -> pm.callEvent(new PlayerFishEvent(p, arg.isEmpty() ? PlayerFishEvent.State.CAUGHT_FISH : PlayerFishEvent.State.valueOf(arg)));
                case "walk", "swim" -> {
                    p.setSwimming(w[0].equals("swim"));
                    for (int i = Integer.parseInt(arg); i > 0; i--) {
                        Location from = p.getLocation(), to = new Location(from.getX() + 1, from.getY(), from.getZ());
                        pm.callEvent(new PlayerMoveEvent(p, from, to)); p.teleport(to);
                    }
                }
                case "menu" -> {
                    Inventory inv = p.getOpenInventory().getTopInventory();
                    server.print("[" + p.getName() + "] menu: " + inv.getTitle());
                    for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) server.print("  slot " + i + ": " + inv.getItem(i));
                }
                case "click", "drag" -> {
                    InventoryInteractEvent e = w[0].equals("drag") ? new InventoryDragEvent(p.getOpenInventory(), p) : new InventoryClickEvent(p.getOpenInventory(), p, Integer.parseInt(arg));
                    pm.callEvent(e); server.print("[" + p.getName() + "] " + w[0] + " cancelled: " + e.isCancelled());
                }
                case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(w[1]), arg));
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) { server.print("Cannot run '" + line + "': " + e); }
        // Every line ends with one tick, which waits for the async tasks started so far and runs
        // queued main-thread tasks. A real server ticks on its own clock, not once per console
        // line.
        server.tick();
    }
}
