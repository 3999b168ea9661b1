/*
 * Stand-in for Paper's TabCompleter: suggests completions for a command's last argument; null
 * lets the host suggest player names.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
