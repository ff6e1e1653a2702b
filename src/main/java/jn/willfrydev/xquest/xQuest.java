/*
 * Runs a quest system on a Bukkit server. Quests are read from the config into an ordered map, and
 * gameplay event handlers feed handleProgress, which bumps per-player counters in an in-memory
 * cache and queues each increment as an asynchronous write to an embedded H2 table. A player's
 * cache is filled from the database on join (and on enable for players already online) and dropped
 * on quit, so progress events that arrive before the async load finishes are ignored. A chest
 * menu, opened by a command registered at runtime under a configurable name, shows each quest's
 * icon, progress and top-three leaderboard, and a PlaceholderAPI expansion exposes progress and
 * totals.
 */
package jn.willfrydev.xquest;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class xQuest extends JavaPlugin implements Listener {
    /**
     * Set in onEnable and read by the inner DatabaseManager, HeadUtils and the expansion for the
     * logger, scheduler and description; it is null before enable.
     */
    private static xQuest instance;
    private DatabaseManager dbManager;
    /**
     * LinkedHashMap keeps the config order, so the menu and handleProgress visit quests in the
     * order they are written; keys are the config section keys, which double as quest ids.
     */
    private final Map<String, Quest> quests = new LinkedHashMap<>();
    /**
     * Matches "&#" followed by six hex digits, e.g. "&#5FE272", which colorize turns into a hex
     * chat colour.
     */
    private final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Set once in onEnable; it gates every PlaceholderAPI.setPlaceholders call so that class is
     * only used when that plugin is loaded.
     */
    private boolean hasPlaceholderAPI = false;
    
    /**
     * Player UUID to (quest id to progress). Async load tasks put into it while the main thread
     * reads it, hence the concurrent map; the inner maps are mutated only by handleProgress.
     */
    private final Map<UUID, Map<String, Integer>> playerCache = new ConcurrentHashMap<>();
    /**
     * Last time in milliseconds that a progress action bar and sound were sent to each player;
     * handleProgress uses it as a 2000 ms throttle.
     */
    private final Map<UUID, Long> actionbarCooldown = new ConcurrentHashMap<>();

    /**
     * Written by the async update check and read in onJoin; null means no differing version was
     * found.
     */
    private String latestVersion = null;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config only when none exists yet, so user edits are kept.
        saveDefaultConfig(); 
        
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            hasPlaceholderAPI = true;
            new xQuestExpansion().register();
        }

        try {
            // The path has no file extension; DatabaseManager builds the JDBC URL from it and
            // opens the connection immediately, so a failure lands in the catch below.
            dbManager = new DatabaseManager(getDataFolder().getAbsolutePath() + "/database");
            dbManager.setupTable();
            getLogger().info("Base de datos H2 (mv.db) conectada correctamente.");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error al conectar la base de datos: " + e.getMessage(), e);
            // Without a database the plugin disables itself and returns before quests, the command
            // or listeners are registered.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        loadQuests();
        registerDynamicCommand();
        getServer().getPluginManager().registerEvents(this, this);
        
        // Players already online (e.g. after a reload) get no join event, so their cache is loaded
        // here; without it handleProgress would ignore them until they rejoin.
        for(Player p : Bukkit.getOnlinePlayers()) loadPlayerCache(p.getUniqueId());
        
        // Starts bStats metrics reporting for this plugin.
        new Metrics(this, 30739);

        // The update check defaults to on when the key is absent.
        if (getConfig().getBoolean("options.update-checker.enabled", true)) {
            checkForUpdates();
        }

        Bukkit.getConsoleSender().sendMessage(colorize(getConfig().getString("messages.plugin-enabled", "&axQuest Enabled.")));
    }
    
    @Override
    public void onDisable() {
        // dbManager stays null if enable failed while constructing it.
        if(dbManager != null) dbManager.close();
    }

    public static xQuest getInstance() { return instance; }

    /**
     * Registers the command with the name and aliases from the config by reading the server's
     * commandMap field through reflection; getName() is passed as the fallback prefix. This runs
     * only from onEnable, so a renamed command takes effect only after a restart. Any failure is
     * logged and the plugin stays enabled without a command.
     */
    private void registerDynamicCommand() {
        try {
            String cmdName = getConfig().getString("command.name", "xquest");
            List<String> aliases = getConfig().getStringList("command.aliases");
            // getDeclaredField looks only at the server's runtime class; if that class has no such
            // field, the exception is caught below.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
            commandMap.register(getName(), new CustomCommand(cmdName, aliases));
        } catch (Exception e) { getLogger().log(Level.SEVERE, "Error registrando comando", e); }
    }

    public class CustomCommand extends Command {
        public CustomCommand(String name, List<String> aliases) { super(name); setAliases(aliases); }
        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The value "false" (any case, also the default) turns the check off; any other value
            // is treated as a permission node.
            String perm = getConfig().getString("permissions.use", "false");
            if (!perm.equalsIgnoreCase("false") && !sender.hasPermission(perm)) {
                sender.sendMessage(colorize(getConfig().getString("messages.no-permission"))); return true;
            }
            // Reload also needs the admin permission on top of the use permission, and it re-reads
            // quests but leaves the registered command unchanged.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission(getConfig().getString("permissions.admin", "xquest.admin"))) {
                    sender.sendMessage(colorize(getConfig().getString("messages.no-permission"))); return true;
                }
                reloadConfig(); loadQuests(); sender.sendMessage(colorize(getConfig().getString("messages.reload"))); return true;
            }
            // Any other argument, including "open", opens the menu; non-player senders get no
            // reply.
            if (sender instanceof Player) { openQuestMenu((Player) sender); }
            return true;
        }
        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Only the first argument gets suggestions, and "reload" is offered only to senders
            // holding the admin permission.
            if (args.length == 1) {
                List<String> c = new ArrayList<>(); c.add("open");
                if (sender.hasPermission(getConfig().getString("permissions.admin", "xquest.admin"))) c.add("reload"); return c;
            }
            return Collections.emptyList();
        }
    }

    /**
     * Runs on an async task so the HTTP call never blocks the main thread. It reads the whole
     * response, takes the first "version_number" value with a regex instead of a JSON parser, and
     * stores it when it differs from the running version. Any mismatch, not only a higher number,
     * sets latestVersion.
     */
    private void checkForUpdates() {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {

                URL url = new URL("https://api.modrinth.com/v2/project/ZwjVaJE9/version");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "xPlugins/xQuest");

                if (conn.getResponseCode() == 200) {
                    Scanner scanner = new Scanner(conn.getInputStream());
                    // The "\A" delimiter makes next() return the entire stream as one token.
                    String response = scanner.useDelimiter("\\A").next();
                    scanner.close();

                    Matcher matcher = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"").matcher(response);
                    if (matcher.find()) {
                        String fetchedVersion = matcher.group(1);
                        // E.g. running "1.2" and fetching "1.3" sets latestVersion to "1.3"; equal
                        // strings (ignoring case) leave it null.
                        if (!getDescription().getVersion().equalsIgnoreCase(fetchedVersion)) {
                            latestVersion = fetchedVersion;
                            getLogger().info("¡Nueva versión de xQuest disponible! v" + latestVersion);
                        }
                    }
                }
            } catch (Exception e) { 
                // Failures are only logged; latestVersion stays null, so no join notice is shown.
                getLogger().warning("No se pudo comprobar la última versión en Modrinth."); 
            }
        });
    }

    /**
     * Clears and rebuilds the quest map. Each quest is parsed on its own, and any exception
     * (unknown type name, missing icon, unknown material) skips only that quest with a warning.
     * Missing amount or slot become 0 through getInt; with amount 0 a quest shows as completed in
     * the menu and never advances.
     */
    public void loadQuests() {
        quests.clear(); ConfigurationSection section = getConfig().getConfigurationSection("quests");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                // valueOf needs the exact enum name, e.g. "BREAK"; "break" throws and the quest is
                // skipped.
                Quest q = new Quest(); q.id = key; q.type = QuestType.valueOf(section.getString(key + ".type"));
                q.target = section.getString(key + ".target"); q.amount = section.getInt(key + ".amount");
                q.slot = section.getInt(key + ".slot"); 
                String iconStr = section.getString(key + ".icon");
                // Icon syntax: "TEXTURE-<base64>" for a textured head, "HEAD-<name>" for a
                // player's head, otherwise a Material name.
                if (iconStr.startsWith("TEXTURE-")) { q.iconItem = HeadUtils.getCustomHead(iconStr.replace("TEXTURE-", "")); } 
                else if (iconStr.startsWith("HEAD-")) { q.iconItem = HeadUtils.getPlayerHead(iconStr.replace("HEAD-", "")); } 
                else { q.iconItem = new ItemStack(Material.valueOf(iconStr)); }
                q.displayName = section.getString(key + ".name"); q.description = section.getStringList(key + ".lore");
                q.commands = section.getStringList(key + ".rewards"); quests.put(key, q);
            } catch (Exception e) { getLogger().warning("Error cargando la misión " + key + ": " + e.getMessage()); }
        }
    }

    /**
     * The menu is rebuilt on every open from the config, the player's cached progress and a
     * database query per quest.
     */
    public void openQuestMenu(Player player) {
        playSoundSafe(player, "open");
        String title = colorize(getConfig().getString("gui.title", "Misiones"));
        // Size is rows times 9; the default of 6 rows gives 54 slots.
        Inventory inv = Bukkit.createInventory(null, getConfig().getInt("gui.rows", 6) * 9, title);

        if (getConfig().getBoolean("gui.fill.enabled")) {
            // The filler goes into every slot first, so quest icons and custom items placed
            // afterwards overwrite it.
            ItemStack filler = new ItemStack(Material.valueOf(getConfig().getString("gui.fill.material", "GRAY_STAINED_GLASS_PANE")));
            ItemMeta meta = filler.getItemMeta(); meta.setDisplayName(" "); filler.setItemMeta(meta);
            for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);
        }

        // If the player's cache has not loaded yet, a throwaway empty map shows every quest at 0;
        // it is not stored in the cache.
        Map<String, Integer> pData = playerCache.getOrDefault(player.getUniqueId(), new HashMap<>());
        for (Quest q : quests.values()) {
            ItemStack item = q.iconItem.clone(); ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(colorize(q.displayName)); List<String> lore = new ArrayList<>();
            // A quest counts as completed once progress reaches amount, e.g. 10 of 10.
            int pProg = pData.getOrDefault(q.id, 0); boolean isCompleted = pProg >= q.amount;
            // A synchronous query on the main thread, once per quest on each menu open.
            List<TopEntry> top3 = dbManager.getTop3(q.id);
            // The enchantment only makes the icon glow; HIDE_ENCHANTS below hides its lore text.
            if (isCompleted) meta.addEnchant(Enchantment.DURABILITY, 1, true); 
            
            for (String line : q.description) {
                // Built-in placeholders are replaced first, then PlaceholderAPI runs, then the
                // %top_N% placeholders are filled from the leaderboard.
                line = line.replace("%progress%", String.valueOf(pProg)).replace("%total%", String.valueOf(q.amount)).replace("%target%", prettify(q.target));
                if (hasPlaceholderAPI) line = PlaceholderAPI.setPlaceholders(player, line);
                if (line.contains("%top_1%")) line = line.replace("%top_1%", formatTop(top3, 0));
                if (line.contains("%top_2%")) line = line.replace("%top_2%", formatTop(top3, 1));
                if (line.contains("%top_3%")) line = line.replace("%top_3%", formatTop(top3, 2));
                
                // On completed quests, any lore line mentioning "premio" is replaced wholesale by
                // the configured completed text.
                if (isCompleted && (line.toLowerCase().contains("premio") || line.toLowerCase().contains("premios"))) {
                    line = getConfig().getString("gui.completed-text", "&#5FE272 ✔ ¡Completado!");
                }
                lore.add(colorize(line));
            }
            meta.setLore(lore); meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_POTION_EFFECTS);
            // Quests sharing a slot overwrite each other, with the later one in config order
            // winning, and custom items below can overwrite them too.
            item.setItemMeta(meta); inv.setItem(q.slot, item);
        }

        // RENDERIZADO DE ITEMS EXTRA (CLOSE, DECORACIÓN, ETC)
        ConfigurationSection customItems = getConfig().getConfigurationSection("gui.items");
        if (customItems != null) {
            for (String key : customItems.getKeys(false)) {
                // The default of -1 skips items with no slot, as does any slot outside the
                // inventory.
                int slot = customItems.getInt(key + ".slot", -1);
                if (slot >= 0 && slot < inv.getSize()) {
                    String iconStr = customItems.getString(key + ".icon", "BARRIER");
                    ItemStack cItem;
                    if (iconStr.startsWith("TEXTURE-")) cItem = HeadUtils.getCustomHead(iconStr.replace("TEXTURE-", ""));
                    else if (iconStr.startsWith("HEAD-")) cItem = HeadUtils.getPlayerHead(iconStr.replace("HEAD-", ""));
                    else {
                        // An unknown material falls back to a barrier instead of aborting the
                        // whole menu.
                        try { cItem = new ItemStack(Material.valueOf(iconStr)); } 
                        catch(Exception ex) { cItem = new ItemStack(Material.BARRIER); }
                    }

                    ItemMeta cMeta = cItem.getItemMeta();
                    if (cMeta != null) {
                        // The default name is "&c" plus the key, e.g. key "close" becomes a red
                        // "close".
                        cMeta.setDisplayName(colorize(customItems.getString(key + ".name", "&c" + key)));
                        List<String> cLore = new ArrayList<>();
                        for (String l : customItems.getStringList(key + ".lore")) {
                            if (hasPlaceholderAPI) l = PlaceholderAPI.setPlaceholders(player, l);
                            cLore.add(colorize(l));
                        }
                        cMeta.setLore(cLore);
                        cMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_POTION_EFFECTS);
                        cItem.setItemMeta(cMeta);
                    }
                    inv.setItem(slot, cItem);
                }
            }
        }
        // onInventoryClick and onInventoryDrag recognise this menu only by comparing against the
        // same colorized title.
        player.openInventory(inv);
    }

    /**
     * Index 0, 1 and 2 map to the "first", "second" and "third" format keys; an index past the
     * list uses the empty format. E.g. with only two players in the table, %top_3% shows the empty
     * format.
     */
    private String formatTop(List<TopEntry> tops, int index) {
        if (index >= tops.size()) return colorize(getConfig().getString("gui.top-format.empty", "&e--- &7: &f---"));
        TopEntry t = tops.get(index); String key = (index == 0 ? "first" : index == 1 ? "second" : "third");
        return colorize(getConfig().getString("gui.top-format." + key).replace("%player%", t.name).replace("%score%", String.valueOf(t.score)));
    }

    /**
     * Filters by the world whitelist (an empty list allows every world), requires a loaded cache,
     * then adds 1 to every quest of this event type whose target is "ANY" or a substring of the
     * event's target. Substring matching means target "LOG" matches both "OAK_LOG" and
     * "BIRCH_LOG", and one event can advance several quests.
     */
    private void handleProgress(Player player, QuestType type, String target) {
        List<String> allowedWorlds = getConfig().getStringList("options.allowed-worlds");
        if (!allowedWorlds.isEmpty() && !allowedWorlds.contains(player.getWorld().getName())) return;

        Map<String, Integer> pData = playerCache.get(player.getUniqueId());
        // No cache entry means the join load is still running or the player has quit; the event is
        // dropped and nothing is written.
        if (pData == null) return; 

        for (Quest q : quests.values()) {
            if (q.type == type && (q.target.equalsIgnoreCase("ANY") || target.contains(q.target))) {
                int current = pData.getOrDefault(q.id, 0);
                // Progress is capped at amount: once reached, no more increments or writes happen,
                // so completeQuest fires only once per quest.
                if (current < q.amount) {
                    int newProgress = current + 1; 
                    // The cache is updated immediately on the main thread and is what later checks
                    // read; the database write is queued separately.
                    pData.put(q.id, newProgress); 
                    // Passes a delta of 1, which the SQL adds to the stored value rather than
                    // setting an absolute number.
                    dbManager.addProgressAsync(player.getUniqueId(), player.getName(), q.id, 1);
                    
                    if (newProgress >= q.amount) { 
                        completeQuest(player, q); 
                    } else {
                        // At most one action bar and progress sound per player every 2000 ms,
                        // shared across all quests. E.g. progress at 0, 500 and 2100 ms after a
                        // fresh join shows feedback at 0 and 2100 only.
                        long now = System.currentTimeMillis();
                        long last = actionbarCooldown.getOrDefault(player.getUniqueId(), 0L);
                        if (now - last > 2000) {
                            if (getConfig().getBoolean("options.actionbar-enabled")) {
                                String msg = getConfig().getString("messages.actionbar-progress").replace("%quest%", q.displayName).replace("%progress%", String.valueOf(newProgress)).replace("%total%", String.valueOf(q.amount));
                                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colorize(msg)));
                            }
                            playSoundSafe(player, "progress"); 
                            actionbarCooldown.put(player.getUniqueId(), now);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the chat message, sound, optional title and firework right away, then runs the quest's
     * reward commands as the console with %player% replaced.
     */
    private void completeQuest(Player player, Quest q) {
        player.sendMessage(colorize(getConfig().getString("messages.completed").replace("%quest%", q.displayName)));
        playSoundSafe(player, "complete");
        if (getConfig().getBoolean("options.title-enabled")) {
            String main = colorize(getConfig().getString("messages.title.main", ""));
            String sub = colorize(getConfig().getString("messages.title.sub", "").replace("%quest%", q.displayName));
            // Fade-in 10, stay 70 and fade-out 20 ticks.
            player.sendTitle(main, sub, 10, 70, 20);
        }
        if (getConfig().getBoolean("options.firework-on-complete")) spawnFirework(player);
        // runTask defers the reward commands to the next server tick on the main thread.
        Bukkit.getScheduler().runTask(this, () -> {
            for (String cmd : q.commands) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
        });
    }

    /**
     * Reads enabled, sound, volume and pitch under "sounds.<type>"; a missing or unknown sound
     * name makes valueOf throw, which is swallowed, so no sound plays.
     */
    private void playSoundSafe(Player p, String type) {
        if(!getConfig().getBoolean("sounds." + type + ".enabled")) return;
        try {
            String sName = getConfig().getString("sounds." + type + ".sound");
            float vol = (float) getConfig().getDouble("sounds." + type + ".volume", 1.0);
            float pitch = (float) getConfig().getDouble("sounds." + type + ".pitch", 1.0);
            p.playSound(p.getLocation(), Sound.valueOf(sName), vol, pitch);
        } catch(Exception e) {}
    }

    /**
     * One large ball burst in orange fading to red, flying at power 1.
     */
    private void spawnFirework(Player p) {
        Firework fw = p.getWorld().spawn(p.getLocation(), Firework.class); 
        FireworkMeta fm = fw.getFireworkMeta();
        fm.addEffect(FireworkEffect.builder().flicker(true).trail(true).with(FireworkEffect.Type.BALL_LARGE).withColor(Color.ORANGE).withFade(Color.RED).build()); 
        fm.setPower(1); 
        fw.setFireworkMeta(fm);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { 
        // Each join starts an async load that replaces any existing cache entry for the player.
        loadPlayerCache(e.getPlayer().getUniqueId()); 
        // The notice appears only if the check found a differing version, the checker is still
        // enabled and the player holds the admin permission.
        if (latestVersion != null && getConfig().getBoolean("options.update-checker.enabled", true)) {
            if (e.getPlayer().hasPermission(getConfig().getString("permissions.admin", "xquest.admin"))) {
                String msg = getConfig().getString("options.update-checker.message", "&e¡Hay una nueva versión de &axQuest&e disponible! &7(v%new_version%)")
                                        .replace("%new_version%", latestVersion);
                // The regex matches the literal two characters backslash and n, so a config
                // message containing that text is sent as separate chat lines.
                for (String line : msg.split("\\\\n")) {
                    e.getPlayer().sendMessage(colorize(line));
                }
            }
        }
    }
    /**
     * Progress is already persisted by the queued writes, so only the in-memory state is dropped.
     */
    @EventHandler public void onQuit(PlayerQuitEvent e) { playerCache.remove(e.getPlayer().getUniqueId()); actionbarCooldown.remove(e.getPlayer().getUniqueId()); }
    
    /**
     * Runs the query off the main thread; until it finishes, handleProgress ignores the player and
     * the menu shows zero progress.
     */
    private void loadPlayerCache(UUID uuid) {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Map<String, Integer> data = dbManager.loadAllProgress(uuid);
            playerCache.put(uuid, data);
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // The menu is recognised by title alone, so any inventory with the same colorized title is
        // treated the same way.
        if (e.getView().getTitle().equals(colorize(getConfig().getString("gui.title")))) {
            // Every click in the menu is cancelled so no item can be taken out; quest icons have
            // no click action.
            e.setCancelled(true); if (e.getCurrentItem() == null) return;

            // Lógica de items genéricos (como el Close)
            ConfigurationSection customItems = getConfig().getConfigurationSection("gui.items");
            if (customItems != null) {
                for (String key : customItems.getKeys(false)) {
                    int slot = customItems.getInt(key + ".slot", -1);
                    // Raw slots count from the top inventory, so clicks in the player's own
                    // inventory carry indexes at or past the menu size and do not match a
                    // configured slot inside the menu.
                    if (e.getRawSlot() == slot) {
                        String action = customItems.getString(key + ".action", "");
                        // Supported actions are "[CLOSE]", "[COMMAND] <cmd>" run by the console,
                        // and "[PLAYER] <cmd>" chatted by the clicker with a leading slash; the
                        // prefix must be followed by exactly one space.
                        if (action.equalsIgnoreCase("[CLOSE]")) {
                            e.getWhoClicked().closeInventory();
                        } else if (action.startsWith("[COMMAND] ")) {
                            // E.g. "[COMMAND] give %player% diamond 1" clicked by Steve dispatches
                            // "give Steve diamond 1".
                            String cmd = action.substring("[COMMAND] ".length()).replace("%player%", e.getWhoClicked().getName());
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        } else if (action.startsWith("[PLAYER] ")) {
                            String cmd = action.substring("[PLAYER] ".length()).replace("%player%", e.getWhoClicked().getName());
                            if (e.getWhoClicked() instanceof Player) {
                                 ((Player) e.getWhoClicked()).chat("/" + cmd);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drags are cancelled with the same title check as clicks, so items cannot be smeared into the
     * menu.
     */
    @EventHandler public void onInventoryDrag(InventoryDragEvent e) { if (e.getView().getTitle().equals(colorize(getConfig().getString("gui.title")))) e.setCancelled(true); }
    /**
     * The block's material name becomes the target that handleProgress matches quest targets
     * against.
     */
    @EventHandler public void onBreak(BlockBreakEvent e) { handleProgress(e.getPlayer(), QuestType.BREAK, e.getBlock().getType().toString()); }
    /**
     * Only kills with a player killer count.
     */
    @EventHandler public void onKill(EntityDeathEvent e) { if (e.getEntity().getKiller() != null) handleProgress(e.getEntity().getKiller(), QuestType.KILL, e.getEntityType().toString()); }
    @EventHandler public void onConsume(PlayerItemConsumeEvent e) { handleProgress(e.getPlayer(), QuestType.CONSUME, e.getItem().getType().toString()); }
    /**
     * Counts only when the block X or Z changes, so one unit per block crossed horizontally;
     * vertical movement and turning do not count. Swimming feeds SWIM with "WATER", everything
     * else WALK with "AIR".
     */
    @EventHandler public void onMove(PlayerMoveEvent e) { if (e.getFrom().getBlockX() != e.getTo().getBlockX() || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) { if (e.getPlayer().isSwimming()) handleProgress(e.getPlayer(), QuestType.SWIM, "WATER"); else handleProgress(e.getPlayer(), QuestType.WALK, "AIR"); } }
    /**
     * Only actual catches count; with target "ANY", FISH quests match when their own target is
     * "ANY".
     */
    @EventHandler public void onFish(PlayerFishEvent e) { if (e.getState() == PlayerFishEvent.State.CAUGHT_FISH) handleProgress(e.getPlayer(), QuestType.FISH, "ANY"); }
    /**
     * Uses the recipe's result material as the target.
     */
    @EventHandler public void onCraft(CraftItemEvent e) { if (e.getWhoClicked() instanceof Player) handleProgress((Player) e.getWhoClicked(), QuestType.CRAFT, e.getRecipe().getResult().getType().toString()); }
    /**
     * Only breeding by a player counts, with the newborn's entity type as the target.
     */
    @EventHandler public void onBreed(EntityBreedEvent e) { if (e.getBreeder() instanceof Player) handleProgress((Player) e.getBreeder(), QuestType.BREED, e.getEntity().getType().toString()); }

    /**
     * Two passes: "&#RRGGBB" becomes a hex ChatColor, then '&' legacy codes are translated. E.g.
     * "&#FF0000Hi &lX" gives a red "Hi" and a bold "X".
     */
    public String colorize(String t) { Matcher m = HEX_PATTERN.matcher(t); StringBuffer b = new StringBuffer(); while (m.find()) m.appendReplacement(b, ChatColor.of("#" + m.group(1)).toString()); return ChatColor.translateAlternateColorCodes('&', m.appendTail(b).toString()); }
    /**
     * Keeps the first character, lowercases the rest and turns underscores into spaces, e.g.
     * "OAK_LOG" becomes "Oak log".
     */
    private String prettify(String s) { return s.charAt(0) + s.substring(1).toLowerCase().replace("_", " "); }

    /**
     * Config "type" values must match these names exactly.
     */
    enum QuestType { BREAK, KILL, CONSUME, SWIM, WALK, FISH, CRAFT, BREED }
    /**
     * Filled by loadQuests and only read afterwards.
     */
    class Quest { String id; QuestType type; String target; int amount; int slot; ItemStack iconItem; String displayName; List<String> description; List<String> commands; }
    /**
     * One leaderboard row: last stored player name and progress.
     */
    class TopEntry { String name; int score; TopEntry(String n, int s){name=n;score=s;} }

    /**
     * Holds one shared JDBC connection guarded by this object's monitor; every public method first
     * calls connect(), which reopens it if closed.
     */
    class DatabaseManager {
        private final String url; private Connection connection;
        public DatabaseManager(String path) throws SQLException {
            // Loading the driver class by name lets it register with DriverManager; if it is
            // missing, the error is ignored and getConnection fails when no driver accepts the
            // URL.
            try { Class.forName("jn.willfrydev.libs.h2.Driver"); } catch (ClassNotFoundException e) { }
            // MODE=MySQL turns on H2's MySQL compatibility for the SQL below.
            this.url = "jdbc:h2:" + path + ";MODE=MySQL"; this.connect();
        }
        /**
         * Synchronized so async tasks and the main thread never open two connections at once.
         */
        private synchronized void connect() throws SQLException { if (connection == null || connection.isClosed()) connection = DriverManager.getConnection(url, "sa", ""); }
        public synchronized void close() { try { if (connection != null && !connection.isClosed()) connection.close(); } catch (SQLException ignored) {} }
        
        public synchronized void setupTable() {
            // The composite primary key gives one row per player per quest; name keeps the
            // player's last known name for the leaderboard.
            try { connect(); try (PreparedStatement ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS quest_data (uuid VARCHAR(36), name VARCHAR(16), quest_id VARCHAR(32), progress INT, PRIMARY KEY(uuid, quest_id))")) { ps.executeUpdate(); } } 
            catch (SQLException e) { instance.getLogger().log(Level.SEVERE, "DB Setup Error", e); }
        }

        /**
         * Called asynchronously from loadPlayerCache and synchronously from the placeholder
         * expansion for uncached players; on an SQL error it logs and returns whatever rows were
         * read, possibly none.
         */
        public synchronized Map<String, Integer> loadAllProgress(UUID u) {
            Map<String, Integer> data = new HashMap<>();
            try { connect(); try (PreparedStatement ps = connection.prepareStatement("SELECT quest_id, progress FROM quest_data WHERE uuid=?")) { ps.setString(1, u.toString()); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) data.put(rs.getString("quest_id"), rs.getInt("progress")); } } } 
            catch (SQLException e) { instance.getLogger().log(Level.SEVERE, "DB Load Error", e); }
            return data;
        }

        /**
         * The task locks this DatabaseManager, the same monitor as the synchronized methods, so
         * writes never overlap reads or each other. Each write adds a delta, so queued tasks give
         * the same total in any order.
         */
        public void addProgressAsync(UUID u, String n, String q, int a) {
            Bukkit.getScheduler().runTaskAsynchronously(instance, () -> {
                synchronized (this) {
                    // MERGE upserts by (uuid, quest_id): the new value is the stored progress, or
                    // 0 if there is no row, plus a. E.g. stored 4 with a=1 becomes 5; no row
                    // becomes 1. The name column is refreshed on every write.
                    try { connect(); try (PreparedStatement ps = connection.prepareStatement("MERGE INTO quest_data (uuid, name, quest_id, progress) KEY (uuid, quest_id) VALUES (?, ?, ?, COALESCE((SELECT progress FROM quest_data WHERE uuid=? AND quest_id=?), 0) + ?)")) { ps.setString(1, u.toString()); ps.setString(2, n); ps.setString(3, q); ps.setString(4, u.toString()); ps.setString(5, q); ps.setInt(6, a); ps.executeUpdate(); } } 
                    catch (SQLException e) { instance.getLogger().log(Level.SEVERE, "DB Update Error", e); }
                }
            });
        }
        
        /**
         * Returns up to three rows by descending progress; fewer rows give a shorter list, which
         * formatTop fills with the empty format.
         */
        public synchronized List<TopEntry> getTop3(String q) {
            List<TopEntry> l = new ArrayList<>();
            try { connect(); try (PreparedStatement ps = connection.prepareStatement("SELECT name, progress FROM quest_data WHERE quest_id=? ORDER BY progress DESC LIMIT 3")) { ps.setString(1, q); try (ResultSet rs = ps.executeQuery()) { while (rs.next()) l.add(new TopEntry(rs.getString("name"), rs.getInt("progress"))); } } } 
            catch (SQLException e) { instance.getLogger().log(Level.SEVERE, "DB Top Error", e); }
            return l;
        }
    }

    public static class HeadUtils {
        public static ItemStack getPlayerHead(String n) {
            ItemStack h = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta m = (SkullMeta) h.getItemMeta();
            // Sets the owner by player name, so the skin depends on that name's profile.
            if (m != null) { m.setOwner(n); h.setItemMeta(m); }
            return h;
        }
        
        /**
         * Decodes the base64 texture JSON, pulls out the skin url and applies it through the
         * PlayerProfile API, called by reflection so the class still loads where that API is
         * absent. If any step throws (API missing, bad base64, bad url), it falls back to putting
         * a GameProfile carrying the raw base64 into the meta's "profile" field. If decoding works
         * but no url is found, neither path runs and a plain head comes back.
         */
        public static ItemStack getCustomHead(String base64) {
            ItemStack h = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta m = (SkullMeta) h.getItemMeta();
            if (m == null) return h;
            
            try {
                String decodedString = new String(Base64.getDecoder().decode(base64));
                
                Matcher matcher = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(decodedString);
                if (matcher.find()) {
                    String urlString = matcher.group(1);
                    
                    Class<?> profileClass = Class.forName("org.bukkit.profile.PlayerProfile");
                    Class<?> texturesClass = Class.forName("org.bukkit.profile.PlayerTextures");
                    
                    Method createProfile = Bukkit.class.getMethod("createPlayerProfile", UUID.class);
                    // Each head gets a fresh random UUID, so two heads with the same texture still
                    // carry different profiles.
                    Object profile = createProfile.invoke(null, UUID.randomUUID());
                    
                    Method getTextures = profileClass.getMethod("getTextures");
                    Object textures = getTextures.invoke(profile);
                    
                    Method setSkin = texturesClass.getMethod("setSkin", URL.class);
                    setSkin.invoke(textures, new URL(urlString));
                    
                    Method setTextures = profileClass.getMethod("setTextures", texturesClass);
                    setTextures.invoke(profile, textures);
                    
                    Method setOwnerProfile = m.getClass().getMethod("setOwnerProfile", profileClass);
                    setOwnerProfile.invoke(m, profile);
                    
                    // The API path returns here; the fallback and the no-url case fall through to
                    // the end.
                    h.setItemMeta(m);
                    return h;
                }
            } catch (Exception ex) {
                try {
                    GameProfile profile = new GameProfile(UUID.randomUUID(), "CustomHead");
                    profile.getProperties().put("textures", new Property("textures", base64));
                    // getDeclaredField searches only the meta's runtime class, not its
                    // superclasses.
                    Field profileField = m.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);
                    profileField.set(m, profile);
                } catch (Exception e) {
                    // When both paths fail, an untextured head is still returned.
                    xQuest.getInstance().getLogger().warning("No se pudo cargar la textura de la cabeza. Ignorando...");
                }
            }
            
            h.setItemMeta(m);
            return h;
        }
    }

    /**
     * Serves %xquest_progress_<id>% and %xquest_total_<id>%.
     */
    class xQuestExpansion extends PlaceholderExpansion {
        @Override public String getIdentifier() { return "xquest"; }
        @Override public String getAuthor() { return String.join(", ", instance.getDescription().getAuthors()); }
        @Override public String getVersion() { return instance.getDescription().getVersion(); }
        /**
         * Returning true keeps the expansion registered across PlaceholderAPI reloads.
         */
        @Override public boolean persist() { return true; }
        @Override
        public String onRequest(OfflinePlayer player, String params) {
            if (player == null) return "0";
            if (params.startsWith("progress_")) {
                // E.g. "progress_miner" gives the quest id "miner".
                String qId = params.replace("progress_", "");
                // Online players with a loaded cache are answered from memory; anyone else
                // triggers a synchronous database query on the calling thread.
                if (player.isOnline() && playerCache.containsKey(player.getUniqueId())) {
                    Map<String, Integer> pData = playerCache.get(player.getUniqueId());
                    return String.valueOf(pData.getOrDefault(qId, 0));
                }
                return String.valueOf(dbManager.loadAllProgress(player.getUniqueId()).getOrDefault(qId, 0));
            }
            if (params.startsWith("total_")) {
                String qId = params.replace("total_", "");
                // An unknown quest id gives "0".
                Quest q = quests.get(qId); return q != null ? String.valueOf(q.amount) : "0";
            }
            // Returning null tells PlaceholderAPI the placeholder is unknown.
            return null;
        }
    }
}
