/*
 * Stand-in for Paper's CommandSender: anyone who can run a command and receive messages. Messages
 * and action bars come from Audience; the stand-in's player and console override them to print.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
