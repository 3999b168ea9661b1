/*
 * Stand-in for Paper's Command: a named command. Only PluginCommand extends it here.
 */
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
