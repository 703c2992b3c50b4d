/*
 * Rejects proxy logins from banned players: onLogin resolves the joining name to a UUID through
 * MojangUuidLookup, lets PunishmentManager2 drop an expired temporary ban, and cancels the login
 * with a reason built from the static text fields, the ban source and admin, and the remaining
 * time. The constructor fails once the clock passes a fixed instant.
 */
package chat.filter;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;
import app.proxy.core.util.StringCipher;
import app.util.MojangUuidLookup;
import app.util.PunishmentManager2;

public class BanLoginListener implements Listener {
	
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String valueSeparator = ProxyPlugin.suffix;
	public static String separator = ProxyPlugin.emptyValue;
	public static String label = ProxyPlugin.prefix;
	
	public BanLoginListener() {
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
	public void onLogin(LoginEvent e) {
		UUID id = MojangUuidLookup.getUuid(e.getConnection().getName());
		// isBanned is asked again below because removeIfExpired may have just deleted a temporary
		// ban, which must not cancel the login.
		if (PunishmentManager2.isBanned(id)) {
			if (!PunishmentManager2.isPermanentBan(id)) {
				PunishmentManager2.removeIfExpired(id);
			}
		}
		if (PunishmentManager2.isBanned(id)) {
			long duration = PunishmentManager2.getRemainingSeconds(id);
			// For 90061 remaining seconds: days 1, remainder 3661, hours 1, minutes (3661 - 3600)
			// / 60 = 1, seconds 1.
			int days = (int) Math.floor(duration / 86400.0D);
			int hours = (int) Math.floor((int) (duration - days * 86400) / 3600.0D);
			int minutes = (int) Math.floor(((int) (duration - days * 86400) - hours * 3600) / 60.0D);
			int seconds = (int) (duration - days * 86400) - hours * 3600 - minutes * 60;
			e.setCancelled(true);
			// Permanent bans show fixed decoded text instead of the duration, and each unit picks
			// a singular or plural suffix by comparing it to 1.
			e.setCancelReason(prefix + label + StringCipher.decrypt("") + StringCipher.decrypt("") + valueSeparator + StringCipher.decrypt("") + separator + PunishmentManager2.getBanSource(id) + valueSeparator + StringCipher.decrypt("") + separator + (PunishmentManager2.isPermanentBan(id) ? StringCipher.decrypt("") : new StringBuilder(String.valueOf(days)).append(days == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(hours).append(hours == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(minutes).append(minutes == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).append(StringCipher.decrypt("")).append(seconds).append(seconds == 1 ? StringCipher.decrypt("") : StringCipher.decrypt("")).toString()) + valueSeparator + StringCipher.decrypt("") + separator + PunishmentManager2.getBanAdmin(id) + StringCipher.decrypt("") + valueSeparator + StringCipher.decrypt(""));
		}
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the original Throwable propagates unchanged, and
		// the return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
