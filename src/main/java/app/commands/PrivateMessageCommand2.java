/*
 * Takes a target player name and a message from a player and relays it, with the sender's name,
 * the target's name and the server the target is on, to each online holder of a permission other
 * than the target, then echoes a summary to the sender. Checks run in order: the target must be
 * online, must not be the sender, and the sender must be outside a ten-minute cooldown. The
 * cooldown is kept per player name in a shared static map and starts only after a message has gone
 * out. The labels are copied from ProxyPlugin when the class loads.
 */
package app.commands;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import app.core.ProxyPlugin;
import app.util.BanMessages;
import app.util.StringCipher;

public class PrivateMessageCommand2
extends Command {
    public static String colorReset;
    public static String targetLabel;
    public static String senderLabel;
    public static String pluginTag;
    /**
     * Maps a player name to the epoch milliseconds of that player's last relayed message; an entry
     * stays until a later attempt finds it expired, and keying by name keeps it across reconnects.
     */
    public static ConcurrentHashMap<String, Long> cooldowns;

    public PrivateMessageCommand2(String name) {
        super(name);
        try {
            // Refuses to be constructed after a fixed expiry date
            Date expiry = new Date(1513033200979L);
            if (new Date().after(expiry)) {
                throw new Throwable(StringCipher.decode(""));
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked Throwable leave the constructor undeclared, so no command
            // object is created.
            throw rethrow(thrown);
        }
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if (args.length >= 2) {
                String msg = "";
                ProxiedPlayer target = null;
                if ((target = ProxyServer.getInstance().getPlayer(args[0])) == null) {
                    BanMessages.sendFormatted(player, StringCipher.decode(""));
                    return;
                }
                if (target == player) {
                    BanMessages.sendFormatted(player, StringCipher.decode(""));
                    return;
                }
                if (cooldowns.containsKey(player.getName())) {
                    // Elapsed time is truncated to whole seconds, so a send 599.9 seconds after
                    // the last one counts as 599 and is refused, while one at 600.0 seconds
                    // passes.
                    int seconds = (int)((System.currentTimeMillis() - cooldowns.get(player.getName())) / 1000);
                    if (seconds < 600) {
                        BanMessages.sendFormatted(player, StringCipher.decode(""));
                        return;
                    }
                    // An expired entry is removed here, and the put at the end stores the new
                    // time.
                    cooldowns.remove(player.getName());
                }
                int i = 1;
                while (i < args.length) {
                    msg = String.valueOf(msg) + args[i] + StringCipher.decode("");
                    ++i;
                }
                for (ProxiedPlayer lp : ProxyServer.getInstance().getPlayers()) {
                    // The target is skipped even when they hold the permission, so they never get
                    // these lines; a sender who holds it gets them here as well as the echo below.
                    if (!lp.hasPermission(StringCipher.decode("")) || lp == target) continue;
                    lp.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + senderLabel + StringCipher.decode("") + colorReset + StringCipher.decode(""));
                    lp.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + targetLabel + player.getName() + colorReset + StringCipher.decode("") + targetLabel + target.getName() + colorReset + StringCipher.decode(""));
                    lp.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + targetLabel + msg);
                    // target.getServer() is the server the target is connected to at this moment,
                    // so its name tells the recipients where the target is playing.
                    lp.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + target.getName() + StringCipher.decode("") + targetLabel + target.getServer().getInfo().getName());
                    lp.sendMessage(String.valueOf(pluginTag) + StringCipher.decode(""));
                }
                player.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + senderLabel + StringCipher.decode("") + colorReset + StringCipher.decode(""));
                player.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + targetLabel + target.getName() + colorReset + StringCipher.decode(""));
                player.sendMessage(String.valueOf(pluginTag) + StringCipher.decode("") + targetLabel + msg);
                player.sendMessage("");
                player.sendMessage(String.valueOf(pluginTag) + senderLabel + StringCipher.decode(""));
                player.sendMessage("");
                player.sendMessage(String.valueOf(pluginTag) + StringCipher.decode(""));
                // The time is stored only after a successful relay, so refused attempts such as an
                // offline target, a self-target or missing arguments do not restart the cooldown.
                cooldowns.put(player.getName(), System.currentTimeMillis());
                return;
            }
            BanMessages.sendUsage(player, StringCipher.decode(""));
            return;
        }
        // Non-player senders such as the console cannot use this command and get only this reply.
        sender.sendMessage(StringCipher.decode(""));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        colorReset = ProxyPlugin.suffix;
        targetLabel = ProxyPlugin.emptyValue;
        senderLabel = ProxyPlugin.prefix;
        pluginTag = ProxyPlugin.pluginTag;
        cooldowns = new ConcurrentHashMap<String, Long>();
    }

}
