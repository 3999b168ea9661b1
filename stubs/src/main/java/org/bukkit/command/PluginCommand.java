/*
 * Stand-in for Paper's PluginCommand: a command declared in plugin.yml, run by the executor and
 * completed by the tab completer the plug-in sets. The stand-in server checks the permission and
 * sends the usage itself, then calls execute and tabComplete. The constructor is public (on the
 * host it is protected and takes the owning plug-in) because that server lives in another package.
 */
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** False when no executor is set or it returned false, so the caller shows the usage. */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    /** Null when nobody completes this command, so the caller falls back to player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter fallback ? fallback : null;
        return source == null ? null : source.onTabComplete(sender, this, alias, args);
    }
}
