/*
 * Blocks chat from muted players. onChat resolves the sender's UUID, clears an expired temporary
 * mute through PunishmentManager, and lets holders of a decoded permission through. For a
 * remaining mute it cancels the message and sends the sender the remaining time, the mute source
 * and the expiry date. Any exception inside the handler is swallowed, leaving the event
 * uncancelled unless setCancelled had already run.
 */
package chat.filter;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;
import app.proxy.core.util.StringCipher;
import app.util.MojangUuidLookup;
import app.util.PunishmentManager;

public class MuteChatListener implements Listener {
	
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String defaultPrefix = ProxyPlugin.suffix;
	public static String label = ProxyPlugin.prefix;
	public static String separator = ProxyPlugin.emptyValue;
	
	public MuteChatListener() {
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
	
	@EventHandler
	public void onChat(ChatEvent e) {
		try {
			if (!(e.getSender() instanceof ProxiedPlayer)) {
				return;
			}
			ProxiedPlayer p = (ProxiedPlayer) e.getSender();
			UUID id = MojangUuidLookup.getUuid(p.getName());
			if (PunishmentManager.hasRecord(id)) {
				if (!PunishmentManager.isPermanentMute(id)) {
					PunishmentManager.clearIfExpired(id);
				}
			}
			// The expiry cleanup above runs before this check, so it happens even for players who
			// bypass the mute.
			if (p.hasPermission(StringCipher.decrypt(""))) {
				return;
			}
			// messages matching the exempt prefixes pass through
			if (!(e.getMessage().startsWith(StringCipher.decrypt("")) && !e.getMessage().startsWith(StringCipher.decrypt("")) && !e.getMessage().startsWith(StringCipher.decrypt("")))) {
				if (PunishmentManager.hasRecord(id)) {
					long duration = PunishmentManager.getRemainingSeconds(id);
					// Splits the remaining seconds: 3725 gives days 0, hours 1, minutes (3725 -
					// 3600) / 60 = 2 and seconds 5.
					int days = (int) Math.floor(duration / 86400.0D);
					int hours = (int) Math.floor((int) (duration - days * 86400) / 3600.0D);
					int minutes = (int) Math.floor(((int) (duration - days * 86400) - hours * 3600) / 60.0D);
					int seconds = (int) (duration - days * 86400) - hours * 3600 - minutes * 60;
					e.setCancelled(true);
					p.sendMessage(prefix + StringCipher.decrypt(""));
					p.sendMessage(prefix + StringCipher.decrypt("") + separator + StringCipher.decrypt(""));
					// Permanent mutes show fixed decoded text, and otherwise each unit takes a
					// singular or plural suffix by comparison with 1.
					p.sendMessage(prefix + StringCipher.decrypt("") + separator + (PunishmentManager.isPermanentMute(id) ? StringCipher.decrypt("") : new StringBuilder(String.valueOf(days)).append(days == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(hours).append(hours == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(minutes).append(minutes == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(StringCipher.decrypt("")).append(seconds).append(seconds == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).toString()));
					p.sendMessage(prefix + StringCipher.decrypt("") + separator + PunishmentManager.getSource(id));
					p.sendMessage(prefix + StringCipher.decrypt("") + separator + PunishmentManager.getExpiryDate(id));
					p.sendMessage(prefix + StringCipher.decrypt(""));
				}
			}
		} catch (Exception ignored) {
		}
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
