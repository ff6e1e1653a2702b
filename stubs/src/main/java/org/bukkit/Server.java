// Stand-in for Minecraft's server (stubs/): plugins, commands, scheduler, players and console of one folder.
// What it prints (log, console, what players see) goes to standard output and to out.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "async"); t.setDaemon(true); return t; });
    private final List<Future<?>> running = Collections.synchronizedList(new ArrayList<>());
    private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
    public final File folder;
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());

    private final BukkitScheduler scheduler = new BukkitScheduler() {
        // The plugin argument is ignored, so a task from a null or disabled plugin still runs,
        // whereas Bukkit's scheduler rejects such a plugin.
        public BukkitTask runTask(Plugin plugin, Runnable task) { mainThread.add(task); return new BukkitTask() {}; }
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { running.add(async.submit(task)); return new BukkitTask() {}; }
    };
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[console] " + message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public Server(File folder) {
        this.folder = folder; Bukkit.server = this;
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            public void publish(LogRecord r) { print("[" + r.getLevel() + "] " + (r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ") + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown())); }
            public void flush() {}
            public void close() {}
        });
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(String name) { return players.get(name); }
    public OfflinePlayer getOfflinePlayer(String name) { return players.containsKey(name) ? players.get(name) : new Player(name); }
    public void setOp(String name) { ops.add(name); }
    public boolean isOp(String name) { return ops.contains(name); }
    public boolean dispatchCommand(CommandSender sender, String line) { return commandMap.dispatch(sender, line); }
    public List<String> tabComplete(CommandSender sender, String line) { return commandMap.tabComplete(sender, line); }

    public Player join(String name) {
        Player p = new Player(name); players.put(name, p);
        pluginManager.callEvent(new PlayerJoinEvent(p)); return p;
    }
    public void quit(String name) { pluginManager.callEvent(new PlayerQuitEvent(players.get(name))); players.remove(name); }

    /** Waits for the async tasks started so far, then runs the queued main-thread tasks: one tick. */
    public void tick() {
        // Joining every async future is where this tick differs from Bukkit's, which never waits
        // on async tasks. Failures are logged as warnings with the task's cause.
        while (!running.isEmpty()) {
            try { running.remove(0).get(); } catch (Exception e) { Logger.getLogger("").log(Level.WARNING, "An async task failed", e.getCause()); }
        }
        for (Runnable task; (task = mainThread.poll()) != null; ) task.run();
    }

    public void stop() { tick(); pluginManager.disablePlugins(); }

    public void print(String line) { line = ChatColor.stripColor(line); out.add(line); System.out.println(line); }
}
