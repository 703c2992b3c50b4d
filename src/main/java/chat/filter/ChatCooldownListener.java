/*
 * Throttles and de-duplicates player chat on the proxy. For each chat event from a player, onChat
 * lets through messages that start with a decoded prefix and players holding a decoded permission.
 * For everyone else it cancels the message while the per-player cooldown is running, lowercases
 * all-uppercase tokens, then cancels messages that start with any of that player's last three
 * accepted messages. The static maps are keyed by player name and shared across instances. They
 * are updated only when a message passes every check, shifting history from last to previous to
 * the repeat prefix.
 */
package chat.filter;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;
import app.util.BanStorage;

public class ChatCooldownListener implements Listener {
    /**
     * Cooldown length in seconds; onChat multiplies it by 1000 to compare against millisecond
     * timestamps.
     */
    public int cooldownSeconds = 2;
    /**
     * Millisecond time of each player's last accepted message; entries are overwritten but never
     * removed here.
     */
    public static ConcurrentHashMap<String, Long> lastMessageTimes = new ConcurrentHashMap<>();
    /**
     * The three maps form a per-player history of accepted messages: lastMessages is newest,
     * previousMessages second, repeatPrefixes third.
     */
    public static ConcurrentHashMap<String, String> lastMessages = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, String> previousMessages = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, String> repeatPrefixes = new ConcurrentHashMap<>();
    public static String tagPrefix = ProxyPlugin.suffix;
    public static String secondsLabel = ProxyPlugin.emptyValue;
    public static String separator = ProxyPlugin.prefix;
    public static String prefix = ProxyPlugin.pluginTag;

    public ChatCooldownListener() {
        super();
        // Refuses to load after a fixed expiry date.
        try {
            final Date expiry = new Date(1513033200979L);
            if (new Date().after(expiry)) {
                throw new Throwable(BanStorage.decode(""));
            }
        }
        catch (Throwable t) {
            // Any throwable from the check escapes the constructor unchecked, so creating the
            // listener fails.
            throw rethrow(t);
        }
    }

    @EventHandler
    public void onChat(final ChatEvent event) {
        if (event.getSender() instanceof ProxiedPlayer) {
            final ProxiedPlayer pp = (ProxiedPlayer)event.getSender();
            if (event.getMessage().startsWith(BanStorage.decode(""))) {
                return;
            }
            if (pp.hasPermission(
            		BanStorage.decode(""))) {
                return;
            }
            int timeLeft = 0;
            if (ChatCooldownListener.lastMessageTimes.containsKey(pp.getName())) {
                // Worked example with last=10,000 and cooldown 2: the deadline is 12,000. At
                // now=10,700, ms=1,300 and ceil gives 2 seconds left. At now=12,500, ms=-500 and
                // ceil gives 0, so the message is allowed.
                final int ms = (int)(ChatCooldownListener.lastMessageTimes.get(pp.getName()) + this.cooldownSeconds * 1000 - System.currentTimeMillis());
                timeLeft = (int) Math.ceil(ms / 1000.0);
            }
            if (timeLeft > 0) {
                // The suffix after the count is picked by whether exactly one second remains.
                pp.sendMessage(ChatCooldownListener.prefix + ChatCooldownListener.separator + 
                		BanStorage.decode("") + ChatCooldownListener.secondsLabel + timeLeft + ((timeLeft == 1) ? 
                				BanStorage.decode("") : BanStorage.decode(""))
                        + ChatCooldownListener.separator + 
                        BanStorage.decode(""));
                // Returning before the state updates means a blocked message does not restart the
                // cooldown.
                event.setCancelled(true);
                return;
            }
            // Each token that equals its uppercase form is lowercased everywhere in the message
            // through replace, so "HI there HI" becomes "hi there hi". Tokens without letters
            // match too, but stay unchanged.
            final String[] split = event.getMessage().split(BanStorage.decode(""));
            for (final String s : split) {
                if (s.equals(s.toUpperCase())) {
                    event.setMessage(event.getMessage().replace(s, s.toLowerCase()));
                }
            }
            // This is a prefix test, so "hello world" is blocked if the last accepted message was
            // "hello". Both sides are the already-lowercased text.
            if (ChatCooldownListener.lastMessages.containsKey(pp.getName()) && event.getMessage().startsWith(ChatCooldownListener.lastMessages.get(pp.getName()))) {
                pp.sendMessage(ChatCooldownListener.blockedMessage);
                event.setCancelled(true);
                return;
            }
            if (ChatCooldownListener.previousMessages.containsKey(pp.getName()) && event.getMessage().startsWith(ChatCooldownListener.previousMessages.get(pp.getName()))) {
                pp.sendMessage(ChatCooldownListener.blockedMessage);
                event.setCancelled(true);
                return;
            }
            if (ChatCooldownListener.repeatPrefixes.containsKey(pp.getName()) && event.getMessage().startsWith(ChatCooldownListener.repeatPrefixes.get(pp.getName()))) {
                pp.sendMessage(ChatCooldownListener.blockedMessage);
                event.setCancelled(true);
                return;
            }
            // repeatPrefixes must copy previousMessages before previousMessages is overwritten by
            // lastMessages; in the other order the third-oldest message would be lost.
            ChatCooldownListener.lastMessageTimes.put(pp.getName(), System.currentTimeMillis());
            if (ChatCooldownListener.previousMessages.containsKey(pp.getName())) {
                ChatCooldownListener.repeatPrefixes.put(pp.getName(), ChatCooldownListener.previousMessages.get(pp.getName()));
            }
            if (ChatCooldownListener.lastMessages.containsKey(pp.getName())) {
                ChatCooldownListener.previousMessages.put(pp.getName(), ChatCooldownListener.lastMessages.get(pp.getName()));
            }
            ChatCooldownListener.lastMessages.put(pp.getName(), event.getMessage());
        }
    }
    
    /**
     * Built once at class initialisation from prefix and separator, which are declared and set
     * earlier in the class.
     */
    public static String blockedMessage = ChatCooldownListener.prefix + ChatCooldownListener.separator + 
    		BanStorage.decode("");

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the original throwable is
        // thrown as is; the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
