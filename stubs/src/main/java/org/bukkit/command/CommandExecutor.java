/*
 * Stand-in for Paper's CommandExecutor: runs a command; false asks the host to show the usage.
 */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
