/*
 * Stand-in for Paper's ChatRenderer: turns a chat message into the line one viewer sees. The
 * default renderer gives "<name> message".
 */
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    static ChatRenderer defaultRenderer() {
        return viewerUnaware((source, name, message) ->
                Component.text("<").append(name).append(Component.text("> ")).append(message));
    }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    /** A renderer that gives every viewer the same line. */
    @FunctionalInterface
    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
