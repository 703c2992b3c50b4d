/*
 * Wraps the reason of every ServerKickEvent in the header, separator, reason prefix and suffix
 * text copied from ProxyPlugin at class initialization, so a kicked player sees the backend's
 * reason inside the plugin's framing. The constructor throws a plain-text Throwable once the clock
 * passes a fixed instant.
 */
package chat.filter;

import java.util.Date;

import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import app.core.ProxyPlugin;

public class KickListener implements Listener {
	
	public static String headerPrefix = ProxyPlugin.messagePrefix;
	public static String reasonPrefix = ProxyPlugin.emptyValue;
	public static String separator = ProxyPlugin.prefix;
	public static String suffix = ProxyPlugin.suffix;
	
	public KickListener() {
		try {
			// the plugin refuses to start after this date
			Date date = new Date(1513033200979L);
			if (new Date().after(date)) {
				throw new Throwable("Bansystem by DevTeam ist abgelaufen.");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onKick(ServerKickEvent e) {
		e.setKickReason(headerPrefix + separator + reasonPrefix + e.getKickReason() + suffix);
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
