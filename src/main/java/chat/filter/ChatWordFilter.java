/*
 * Screens player chat for the words in ProxyPlugin.commandNames, unless the sender holds a decoded
 * bypass permission. A word counts when it appears case-insensitively but not directly after
 * ProxyPlugin.commandPrefix. On a hit, the sender gets a notice and each online player with a
 * decoded permission gets a five-line report. The chat text is then replaced by
 * ChatFilterListener.randomMask() and the sender's violation count rises. The third hit records a
 * punishment through PunishmentManager.insertRecord and resets the count.
 */
package chat.filter;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;
import app.util.PunishmentManager;
import app.util.MojangUuidLookup;
import app.util.BanStorage;

public class ChatWordFilter implements Listener {
    public static String accentColor = ProxyPlugin.suffix;
    public static String playerLabel = ProxyPlugin.emptyValue;
    public static String colorCode = ProxyPlugin.prefix;
    public static String pluginTag = ProxyPlugin.pluginTag;
    /**
     * Violations per player name; a missing entry means zero, and the entry is removed when the
     * third hit is punished.
     */
    public static ConcurrentHashMap<String, Integer> violationCounts = new ConcurrentHashMap<>();
    
	  public ChatWordFilter() {
		    super();
		    // Refuses to load after a fixed expiry date.
		    try {
		      Date localDate = new Date(1513033200979L);
		      if (new Date().after(localDate)) {
		        throw new Throwable(BanStorage.decode(""));
		      }
		    }
		    catch (Throwable localThrowable) {
		      // Any throwable from the check escapes the constructor unchecked, so creating the
		      // listener fails.
		      throw rethrow(localThrowable);
		    }
		  }

    @EventHandler
    public void onChat(final ChatEvent event) {
        if (event.getSender() instanceof ProxiedPlayer) {
            final ProxiedPlayer player = (ProxiedPlayer)event.getSender();
            if (player.hasPermission(
            		BanStorage.decode(""))) {
                return;
            }
            boolean found = false;
            String foundWords = "";
            for (final String s : ProxyPlugin.commandNames) {
                // Both sides are lowercased, so the word "Foo" matches "FOO" in chat.
                if (!event.getMessage().toLowerCase().contains(s.toLowerCase())) {
                    continue;
                }
                // One occurrence after the command prefix skips the word, even if it also appears
                // on its own elsewhere in the message.
                if (event.getMessage().toLowerCase().contains(ProxyPlugin.commandPrefix + s)) {
                    continue;
                }
                found = true;
                // Collects every matched word, each wrapped in decoded delimiters.
                foundWords = foundWords + BanStorage.decode("") + s + 
                		BanStorage.decode("");
            }
            if (found) {
                foundWords.substring(2);
                player.sendMessage(ChatWordFilter.pluginTag + ChatWordFilter.colorCode
                	+ BanStorage.decode(""));
                // The sender receives the report as well if they hold the same permission.
                for (final ProxiedPlayer pps : ProxyServer.getInstance().getPlayers()) {
                    if (!pps.hasPermission(
                    		BanStorage.decode(""))) {
                        continue;
                    }
                    pps.sendMessage(ChatWordFilter.pluginTag +
                    		BanStorage.decode(""));
                    pps.sendMessage(ChatWordFilter.pluginTag + ChatWordFilter.colorCode + 
                    		BanStorage.decode(""));
                    pps.sendMessage(ChatWordFilter.pluginTag +
                    		BanStorage.decode("") + ChatWordFilter.playerLabel + player.getName());
                    // This reads the message before it is masked further down, so the report shows
                    // the original text.
                    pps.sendMessage(ChatWordFilter.pluginTag +
                    		BanStorage.decode("") + ChatWordFilter.playerLabel + event.getMessage());
                    pps.sendMessage(ChatWordFilter.pluginTag +
                    		BanStorage.decode(""));
                }
                // Example: no entry gives 0, then 1 is stored; the next hit stores 2; the hit
                // after that reaches 3, records the punishment against the UUID looked up for the
                // name, and removes the entry so counting restarts at 1.
                int count = 0;
                if (ChatWordFilter.violationCounts.containsKey(player.getName())) {
                    count = ChatWordFilter.violationCounts.get(player.getName());
                }
                ++count;
                // The message is masked on every hit, including the third, and the event is never
                // cancelled here.
                event.setMessage(ChatFilterListener.randomMask());
                if (count == 3) {
                    PunishmentManager.insertRecord(
                    		BanStorage.decode(""), MojangUuidLookup.getUuid(player.getName()),
                    		BanStorage.decode(""), 30,
                    		BanStorage.decode(""));
                    ChatWordFilter.violationCounts.remove(player.getName());
                    return;
                }
                ChatWordFilter.violationCounts.put(player.getName(), count);
            }
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the original throwable is
        // thrown as is.
        throw (T) thrown;
    }
}
