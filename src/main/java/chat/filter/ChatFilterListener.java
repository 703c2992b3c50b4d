/*
 * Screens player chat against the terms in ProxyPlugin.listenerNames. onChat finds each term
 * contained in the message regardless of case, tells the sender which terms matched, and reports
 * the sender, the terms and the original message to each online player holding a decoded
 * permission. It then swaps the text for one of randomMask's strings. Matches accumulate per
 * player name in violationCounts, and every third one records a punishment through
 * PunishmentManager and restarts the count.
 */
package chat.filter;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;
import app.proxy.core.util.StringCipher;
import app.util.MojangUuidLookup;
import app.util.PunishmentManager;

public class ChatFilterListener implements Listener {
	
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String accentColor = ProxyPlugin.suffix;
	public static String label = ProxyPlugin.emptyValue;
	public static String separator = ProxyPlugin.prefix;
	public static ConcurrentHashMap<String, Integer> violationCounts = new ConcurrentHashMap<>();
	
	public static String randomMask() {
		// nextInt(7) yields 0 to 6, so one of the seven branches always returns, and the final
		// return only satisfies the compiler.
		int rand = new Random().nextInt(7);
		if (rand == 0) {
			return StringCipher.decrypt("");
		}
		if (rand == 1) {
			return StringCipher.decrypt("");
		}
		if (rand == 2) {
			return StringCipher.decrypt("");
		}
		if (rand == 3) {
			return StringCipher.decrypt("");
		}
		if (rand == 4) {
			return StringCipher.decrypt("");
		}
		if (rand == 5) {
			return StringCipher.decrypt("");
		}
		if (rand == 6) {
			return StringCipher.decrypt("");
		}
		return StringCipher.decrypt("");
	}
	
	@EventHandler
	public void onChat(ChatEvent e) {
		if (!(e.getSender() instanceof ProxiedPlayer)) {
			return;
		}
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		boolean filtered = false;
		String matches = "";
		int amount = 0;
		for (String s : ProxyPlugin.listenerNames) {
			// Decoded text is prepended to both the lowercased message and the lowercased term
			// before the contains test, and each listed term adds at most one match.
			if ((StringCipher.decrypt("") + e.getMessage()).toLowerCase().contains(StringCipher.decrypt("") + s.toLowerCase())) {
				filtered = true;
				matches = matches + StringCipher.decrypt("") + s + StringCipher.decrypt("");
				amount++;
			}
		}
		if (filtered) {
			String filteredNames = matches.substring(2);
			p.sendMessage(prefix + separator + StringCipher.decrypt(""));
			p.sendMessage(prefix + StringCipher.decrypt("") + (amount == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")) + StringCipher.decrypt("") + label + filteredNames);
			for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
				if (player.hasPermission(StringCipher.decrypt(""))) {
					player.sendMessage(prefix + StringCipher.decrypt(""));
					player.sendMessage(prefix + separator + StringCipher.decrypt(""));
					player.sendMessage(prefix + StringCipher.decrypt("") + label + p.getName());
					player.sendMessage(prefix + StringCipher.decrypt("") + (amount == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")) + StringCipher.decrypt("") + label + filteredNames);
					// The report reads getMessage before setMessage runs below, so staff see the
					// unmasked text.
					player.sendMessage(prefix + StringCipher.decrypt("") + label + e.getMessage());
					player.sendMessage(prefix + StringCipher.decrypt(""));
				}
			}
			// The event is not cancelled, so the masked text is what gets forwarded.
			e.setMessage(randomMask());
			int violations = 0;
			// Counts live only in this in-memory map, keyed by name. A player's stored value goes
			// 1, then 2, and on the third hit the record is written and the entry removed, so the
			// next hit starts again at 1.
			if (violationCounts.containsKey(p.getName())) {
				violations = violationCounts.get(p.getName());
			}
			violations++;
			// the third violation results in a punishment and resets the counter
			if (violations == 3) {
				PunishmentManager.insertRecord(StringCipher.decrypt(""), MojangUuidLookup.getUuid(p.getName()), StringCipher.decrypt(""), 5, StringCipher.decrypt(""));
				
				violationCounts.remove(p.getName());
				return;
			}
			violationCounts.put(p.getName(), violations);
		}
	}
	
	public ChatFilterListener() {
		try {
			// the plugin refuses to start after this date
			Date date = new Date(1513033200979L);
			if (new Date().after(date)) {
				throw new Throwable(StringCipher.decrypt(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
