// Stand-in for the Paper server (not Paper): the console; has every permission, prints what it is sent.
package paperstandin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSender implements ConsoleCommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        StandinServer.log(Text.legacy(message));
    }

    @Override
    public void sendMessage(Component message) {
        StandinServer.log(Text.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
