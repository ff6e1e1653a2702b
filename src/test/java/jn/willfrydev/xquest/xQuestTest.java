/*
 * Runs the built plugin from target/classes inside an in-process Server started through Console,
 * drives it with console lines, and checks the lines collected in server.out or the text
 * PlaceholderAPI returns. Each test gets a fresh temporary folder. Any config change has to be
 * written by edit before start (or before a reload) so that the plugin reads it. A static URL
 * handler answers every https request from the versions field, so update checks never reach the
 * network, and a null value makes the check fail. The AfterEach hook stops whatever server a test
 * left running.
 */
package jn.willfrydev.xquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Console;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays the plugin on the stand-in server, as it loads it from target/classes with the shipped config.yml. */
class xQuestTest {
    /** What the version site answers; null makes the update check fail. */
    static String versions = "[{\"version_number\":\"9.9.9\"}]";

    static {
        // No test reaches the version site: https is answered here.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            // The factory returns null for every protocol but https, which leaves http, file and
            // jar to the JDK's own handlers. URL.setURLStreamHandlerFactory may be called only
            // once per JVM, so a second factory set in the same run would throw an Error.
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    // While versions is null this throws IOException("offline"), which is how the
                    // update-check test makes the version site unreachable. Otherwise it reports
                    // 200 and getInputStream serves the JSON text as UTF-8 bytes.
                    public int getResponseCode() throws IOException { if (versions == null) throw new IOException("offline"); return 200; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(versions.getBytes(StandardCharsets.UTF_8)); }
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    /**
     * JUnit gives each test its own empty folder, so the config, database and bStats files from
     * one test never reach another.
     */
    @TempDir File dir;
    /**
     * Set by start, or directly in progressIsKeptAcrossRestarts. The AfterEach stop only closes it
     * when it is non-null.
     */
    Server server;

    /** Changes the server's config.yml (the shipped one at first) at the given paths, as an owner edits it. */
    void edit(Object... changes) throws IOException {
        File file = new File(dir, "plugins/xQuest/config.yml");
        // Once a test has written config.yml, later edits build on that file, so changes add up
        // across edit calls. Only the first edit reads the shipped file.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        // The arguments are path/value pairs. Even indexes are cast to String keys and the next
        // element is the value, so an odd count ends in ArrayIndexOutOfBoundsException. For
        // example, edit("quests.talador.amount", 7) sets one key.
        for (int i = 0; i < changes.length; i += 2) config.set((String) changes[i], changes[i + 1]);
        // Bukkit's FileConfiguration.save creates the missing plugins/xQuest folders, so edit also
        // works before the first start.
        config.save(file);
    }

    void start(Object... changes) throws Exception {
        // Without arguments start skips edit, so the folder keeps whatever config.yml it already
        // has, or none at all in a fresh temp folder.
        if (changes.length > 0) edit(changes);
        // Console.start enables PlaceholderAPI first, then loads and enables the plugin from
        // target/classes. It runs one tick so that async startup work has finished before the test
        // continues.
        server = Console.start(dir, "target/classes");
    }

    /**
     * Console.line ends each line with a tick, so a line's effects, including the async tasks it
     * started, are done before the next line runs.
     */
    void run(String... lines) { for (String line : lines) Console.line(server, line); }

    /**
     * Returns a count rather than a boolean, so asserts can demand exactly one message. The lock
     * on out is needed because streaming a Collections.synchronizedList is not synchronized by the
     * list itself, and async tasks may print meanwhile.
     */
    long seen(String text) { synchronized (server.out) { return server.out.stream().filter(line -> line.contains(text)).count(); } }

    String papi(String player, String text) { return PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(player), text); }

    @AfterEach
    void stop() { if (server != null) server.stop(); }

    @Test
    void startsAndStops() throws Exception {
        start();
        File database = new File(dir, "plugins/xQuest/database.mv.db");
        assertTrue(new File(dir, "plugins/xQuest/config.yml").isFile());
        assertTrue(database.isFile());
        assertTrue(new File(dir, "plugins/bStats/config.yml").isFile());
        assertEquals(1, seen("[console] xQuest activado."));
        run("join Steve", "chat Steve /xquest", "menu Steve", "chat Steve /misiones");
        // The single menu dump lists eight items whose lore holds 'Progreso:', one per quest in
        // the shipped config. Both /xquest and /misiones open the menu, which gives the two
        // 'opens' lines.
        assertEquals(8, seen("Progreso:"));
        assertEquals(2, seen("[Steve] opens: Misiones"));
        server.stop();
        // tryLock gives null while another process holds the file and throws
        // OverlappingFileLockException while this JVM still does, so a non-null lock shows the
        // database file was released on stop.
        try (FileChannel channel = FileChannel.open(database.toPath(), StandardOpenOption.WRITE)) { assertNotNull(channel.tryLock()); }
    }

    @Test
    void menuCommandNeedsTheUsePermission() throws Exception {
        start("permissions.use", "xquest.use");
        // Only the op Steve may open the menu. The sole '[console]' line allowed is the startup
        // message, so running xquest from the console must print nothing to it.
        run("op Steve", "join Steve", "join Alex", "chat Alex /xquest", "chat Steve /misiones", "xquest");
        assertEquals(1, seen("[Alex] chat: No tienes permiso."));
        assertEquals(1, seen("[Steve] opens: Misiones"));
        assertEquals(1, seen("[console]"));
    }

    @Test
    void reloadNeedsTheAdminPermission() throws Exception {
        start();
        run("op Steve", "join Steve", "join Alex", "chat Alex /xquest reload");
        assertEquals(1, seen("[Alex] chat: No tienes permiso."));
        // The amount is changed on disk after start, so only the reload can make 7 visible through
        // %xquest_total_talador%.
        edit("quests.talador.amount", 7);
        run("chat Steve /xquest reload");
        assertEquals(1, seen("[Steve] chat: Configuración recargada."));
        assertEquals("7", papi("Steve", "%xquest_total_talador%"));
    }

    @Test
    void tabCompletesReloadForAdminsOnly() throws Exception {
        start();
        // The trailing space produces a second, empty word, which CommandMap needs before it asks
        // the command for completions. Without it the list is always empty.
        run("op Steve", "join Steve", "join Alex", "tab Steve /xquest ", "tab Alex /misiones ");
        assertEquals(1, seen("[Steve] completions: [open, reload]"));
        assertEquals(1, seen("[Alex] completions: [open]"));
    }

    @Test
    void menuShowsQuestsTopAndItems() throws Exception {
        start("quests.talador.amount", 2, "gui.items.cerrar.lore", List.of("%xquest_total_talador% %other_x%"), "gui.items.roto.slot", 26, "gui.items.roto.icon", "NOPE");
        // Alex breaks one log and Steve breaks two different logs, and both count for talador.
        // With the amount set to 2, Steve reaches 2/2 and ranks #1 with 2, and Alex ranks #2 with
        // 1.
        run("join Steve", "join Alex", "break Alex OAK_LOG", "break Steve OAK_LOG", "break Steve BIRCH_LOG", "chat Steve /xquest", "menu Steve");
        assertEquals(1, seen("[Steve] sound: UI_BUTTON_CLICK"));
        assertEquals(17, seen("GRAY_STAINED_GLASS_PANE ' ' []"));
        assertEquals(1, seen("slot 10: PLAYER_HEAD 'Talador' [Objetivo: Log, Progreso: 2/2, Top: #1 Steve (2),      #2 Alex (1),      --- : ---,  ✔ ¡Completado!] (glows) skin http://textures.minecraft.net/texture/4f1a2b3c4d5e6f70"));
        assertEquals(1, seen("slot 14: PLAYER_HEAD 'Nadador' [Objetivo: Water, Progreso: 0/50, Top: --- : ---,      --- : ---,      --- : ---, Premio: al completarla] head of Steve"));
        // %xquest_total_talador% becomes the amount 2, while %other_x% stays as written because no
        // expansion answers the identifier other.
        assertEquals(1, seen("slot 22: BARRIER 'Cerrar' [2 %other_x%]"));
        // The unknown icon NOPE still leaves an item in slot 26, shown as BARRIER.
        assertEquals(1, seen("slot 26: BARRIER 'roto' []"));
    }

    @Test
    void menuClicksAreCancelledAndRunTheItemActions() throws Exception {
        start("gui.items.decir.slot", 18, "gui.items.decir.action", "[COMMAND] say hola %player%", "gui.items.abrir.slot", 26, "gui.items.abrir.action", "[PLAYER] misiones");
        // One drag and four clicks: slot 18 runs a console command with %player% replaced by
        // Steve, 26 makes Steve run /misiones, 10 holds the Talador quest and 22 the close item.
        // All five events must come back cancelled.
        run("join Steve", "chat Steve /xquest", "drag Steve", "click Steve 18", "click Steve 26", "click Steve 10", "click Steve 22");
        assertEquals(1, seen("[Steve] drag cancelled: true"));
        assertEquals(4, seen("[Steve] click cancelled: true"));
        assertEquals(1, seen("CONSOLE issued server command: /say hola Steve"));
        assertEquals(1, seen("Steve issued server command: /misiones"));
        assertEquals(1, seen("[Steve] closes: the inventory"));
    }

    @Test
    void progressCountsTargetsOfTheQuestTypeDoneByAPlayerInAnAllowedWorld() throws Exception {
        start("quests.cazador.target", "ANY", "options.allowed-worlds", List.of("world"));
        // Worked through: logs OAK and BIRCH count but STONE does not (talador 2). ANY lets both
        // kills count (cazador 2). Comilon, artesano, granjero and pescador each end at 1 even
        // where two events are sent. Walk 3 gives caminante 3, and swim 2 gives nadador 2 without
        // adding to caminante.
        run("join Steve", "break Steve OAK_LOG", "break Steve BIRCH_LOG", "break Steve STONE", "kill Steve ZOMBIE", "kill Steve SKELETON",
                "eat Steve BREAD", "eat Steve APPLE", "craft Steve CRAFTING_TABLE", "breed Steve COW", "breed Steve SHEEP", "fish Steve", "fish Steve FAILED_ATTEMPT",
                "walk Steve 3", "swim Steve 2");
        PluginManager pm = server.getPluginManager();
        // These events have no player behind them: a death with no killer, a breed with no
        // breeder, and a move that stays in block column 0,0 while only y changes. None of them
        // may add progress.
        pm.callEvent(new EntityDeathEvent(new LivingEntity(EntityType.ZOMBIE, null)));
        pm.callEvent(new EntityBreedEvent(new LivingEntity(EntityType.COW, null), new LivingEntity(EntityType.COW, null)));
        pm.callEvent(new PlayerMoveEvent(server.getPlayer("Steve"), new Location(0.1, 64, 0.1), new Location(0.9, 65, 0.9)));
        // world_nether is not in allowed-worlds, so this log must not count and talador stays at
        // 2.
        run("world Steve world_nether", "break Steve OAK_LOG");
        assertEquals("2 2 1 1 1 1 3 2", papi("Steve", "%xquest_progress_talador% %xquest_progress_cazador% %xquest_progress_comilon% %xquest_progress_artesano% "
                + "%xquest_progress_granjero% %xquest_progress_pescador% %xquest_progress_caminante% %xquest_progress_nadador%"));
    }

    @Test
    void actionBarShowsAtMostOnceIn2Seconds() throws Exception {
        start();
        run("join Steve", "break Steve OAK_LOG", "break Steve OAK_LOG");
        // The second break, less than 2 seconds after the first, shows no action bar. Sleeping 2.1
        // s clears the window, so the third break shows 3/5, and two Talador bars are seen in all.
        Thread.sleep(2100);
        run("break Steve OAK_LOG");
        assertEquals(2, seen("[Steve] actionbar: Talador"));
        assertEquals(1, seen("[Steve] actionbar: Talador » 3/5"));
    }

    @Test
    void completingAQuestRewardsOnceAndStopsAtAmount() throws Exception {
        start();
        run("join Steve");
        // Six breaks against the default amount of 5: the fifth completes the quest, and the sixth
        // must neither reward again nor raise progress past 5.
        for (int i = 0; i < 6; i++) run("break Steve OAK_LOG");
        assertEquals(1, seen("[Steve] chat: ¡Has completado la misión Talador!"));
        assertEquals(1, seen("[Steve] sound: UI_TOAST_CHALLENGE_COMPLETE"));
        assertEquals(1, seen("[Steve] title: ¡Misión completada! | Talador"));
        assertEquals(1, seen("firework launched: power 1, effects [BALL_LARGE [ORANGE] fading to [RED] flicker trail]"));
        assertEquals(1, seen("CONSOLE issued server command: /give Steve diamond 2"));
        assertEquals("5", papi("Steve", "%xquest_progress_talador%"));
    }

    @Test
    void progressIsKeptAcrossRestarts() throws Exception {
        start();
        run("join Steve", "break Steve OAK_LOG", "quit Steve", "join Steve", "break Steve OAK_LOG");
        server.stop();
        // A new Server over the same folder. Steve joins before the plugin is enabled, so no join
        // event reaches it, and no PlaceholderAPI is enabled on this server.
        server = new Server(dir);
        server.join("Steve");
        PluginManager pm = server.getPluginManager();
        pm.enablePlugin(pm.loadPlugin(new File("target/classes")));
        run("break Steve OAK_LOG");
        // The two logs stored before the restart plus this one give 3/5.
        assertEquals(1, seen("[Steve] actionbar: Talador » 3/5"));
    }

    @Test
    void placeholdersReadTheCacheOrTheDatabase() throws Exception {
        start();
        run("join Steve", "break Steve OAK_LOG");
        // With Steve online, progress reads 1 and the total reads the default amount 5. Unknown
        // params such as foo, and identifiers other than xquest, come back unchanged.
        assertEquals("1 5 %xquest_foo% %other_x%", papi("Steve", "%xquest_progress_talador% %xquest_total_talador% %xquest_foo% %other_x%"));
        run("quit Steve");
        // After Steve quits, progress still reads 1, and the total of a quest that does not exist
        // reads 0.
        assertEquals("1 0", papi("Steve", "%xquest_progress_talador% %xquest_total_nope%"));
    }

    @Test
    void newerVersionIsToldToAdminsOnJoin() throws Exception {
        start();
        run("op Steve", "join Steve", "join Alex");
        // The https handler answers 9.9.9. The newer version is logged once at startup, told to
        // the op Steve on join, and told to Alex, who is not an op, not at all.
        assertEquals(1, seen("[INFO] [xQuest] ¡Nueva versión de xQuest disponible! v9.9.9"));
        assertEquals(1, seen("[Steve] chat: ¡Hay una nueva versión de xQuest! (v9.9.9)"));
        assertEquals(1, seen("[Steve] chat: Descárgala desde la página del plugin."));
        assertEquals(0, seen("[Alex] chat"));
    }

    @Test
    void updateCheckCanBeTurnedOffAndWarnsWhenItFails() throws Exception {
        start("options.update-checker.enabled", false);
        assertEquals(0, seen("versión"));
        server.stop();
        edit("options.update-checker.enabled", true);
        versions = null;
        // versions is static and shared by every test in the JVM, so it is restored in finally
        // even if start throws.
        try { start(); } finally { versions = "[{\"version_number\":\"9.9.9\"}]"; }
        assertEquals(1, seen("[WARNING] [xQuest] No se pudo comprobar la última versión"));
    }

    @Test
    void colorizeTurnsHexAndAmpersandCodesIntoColours() throws Exception {
        start();
        xQuest plugin = (xQuest) server.getPluginManager().getPlugin("xQuest");
        // &#FF0000 becomes a hex colour, &l bold and &a green, while the trailing & with no code
        // after it stays literal.
        assertEquals(ChatColor.of("#FF0000") + "" + ChatColor.BOLD + "Hi " + ChatColor.GREEN + "&", plugin.colorize("&#FF0000&lHi &a&"));
    }

    @Test
    void brokenQuestsAreSkippedAndABadTextureGivesAPlainHead() throws Exception {
        start("quests.cazador.type", "NOPE", "quests.comilon.icon", "NOPE", "quests.talador.icon", "TEXTURE-not base64!");
        // The unknown type and the quest's unknown icon each count as a load error, unlike an
        // unknown gui item icon. Two of the eight quests are dropped, which leaves six 'Progreso:'
        // lines.
        assertEquals(2, seen("[WARNING] [xQuest] Error cargando la misión"));
        assertEquals(1, seen("[WARNING] [xQuest] No se pudo cargar la textura de la cabeza"));
        run("join Steve", "chat Steve /xquest", "menu Steve");
        assertEquals(6, seen("Progreso:"));
        assertEquals(1, seen("slot 10: PLAYER_HEAD 'Talador'"));
        // The bad TEXTURE- value still leaves Talador as a PLAYER_HEAD, just without a skin.
        assertEquals(0, seen(" skin "));
    }

    @Test
    void pluginIsDisabledWhenTheDatabaseCannotBeOpened() throws Exception {
        // A directory in place of the database file makes opening it fail, and the plugin must
        // then end up disabled with one SEVERE line.
        new File(dir, "plugins/xQuest/database.mv.db").mkdirs();
        start();
        assertFalse(server.getPluginManager().getPlugin("xQuest").isEnabled());
        assertEquals(1, seen("[SEVERE] [xQuest] Error al conectar la base de datos"));
    }
}
