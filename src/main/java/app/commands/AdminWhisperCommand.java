/*
 * Handles a player command that, once the sender passes a permission check, looks up an online
 * target by name, joins the remaining arguments into a message and hands sender, target and
 * message to PunishmentManager2.checkAndBan. Non-player senders such as the console only get a
 * single reply. The static labels are copied from ProxyPlugin once, when the class loads, so
 * ProxyPlugin's fields must already be set by then, and later changes to them are not seen here.
 */
package app.commands;

import java.util.Date;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import app.core.ProxyPlugin;
import app.util.BanMessages;
import app.util.PunishmentManager2;
import app.util.StringCipher;

public class AdminWhisperCommand
extends Command {
    public static String colorReset;
    public static String headerText;
    public static String senderLabel;
    public static String pluginTag;

    public AdminWhisperCommand(String name) {
        super(name);
        try {
            // Refuses to be constructed after a fixed expiry date
            Date expiry = new Date(1513033200979L);
            if (new Date().after(expiry)) {
                throw new Throwable(StringCipher.decode(""));
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked Throwable leave the constructor without being declared, so
            // construction fails and no command object is created.
            throw rethrow(thrown);
        }
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if (!player.hasPermission(StringCipher.decode(""))) {
                BanMessages.sendNoPermission(player);
                return;
            }
            // This line is sent before the argument count is checked, so the player sees it even
            // when the usage message follows.
            player.sendMessage(String.valueOf(pluginTag) + senderLabel + StringCipher.decode(""));
            if (args.length >= 2) {
                String msg = "";
                ProxiedPlayer target = null;
                if ((target = ProxyServer.getInstance().getPlayer(args[0])) == null) {
                    BanMessages.sendFormatted(player, StringCipher.decode(""));
                    return;
                }
                int i = 1;
                while (i < args.length) {
                    // Each word after the target name is appended with the same decoded separator
                    // after it, so the message also ends with one; for args {"Bob","hi","there"}
                    // only "hi" and "there" go into msg.
                    msg = String.valueOf(msg) + args[i] + StringCipher.decode("");
                    ++i;
                }
                PunishmentManager2.checkAndBan(player, target, msg);
                return;
            }
            BanMessages.sendUsage(player, StringCipher.decode(""));
            return;
        }
        sender.sendMessage(StringCipher.decode(""));
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unchanged while the
     * compiler treats it as unchecked; the RuntimeException return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        colorReset = ProxyPlugin.suffix;
        headerText = ProxyPlugin.emptyValue;
        senderLabel = ProxyPlugin.prefix;
        pluginTag = ProxyPlugin.pluginTag;
    }

}
