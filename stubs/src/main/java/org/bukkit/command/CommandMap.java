// Stand-in for Bukkit's CommandMap (stubs/): commands by label; dispatch and tab completion of a command line.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    /**
     * Always returns true and overwrites labels already taken. Bukkit's command map keeps the
     * existing command and returns false when it falls back to the prefixed label.
     */
    public boolean register(String prefix, Command command) {
        known.put(prefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
        known.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) known.put(alias.toLowerCase(), command);
        return true;
    }

    public boolean dispatch(CommandSender sender, String line) {
        Logger.getLogger("").info(sender.getName() + " issued server command: /" + line);
        String[] words = line.split(" ", -1);
        Command command = known.get(words[0].toLowerCase());
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = known.get(words[0].toLowerCase());
        return command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
