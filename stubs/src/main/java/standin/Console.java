/*
 * The stand-in server's console: holds every permission and prints what it receives as
 * "[console] ...".
 */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

final class Console implements ConsoleCommandSender {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Every permission is held here, even one that plugin.yml defaults to false, which the
        // console lacks on Bukkit.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("console", StandInServer.mini(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("console", "(actionbar) " + StandInServer.mini(message));
    }
}
