/*
 * Applies a timed ban. A permitted player gives a target name, a number, a unit word and a reason
 * of one or more words. The target may not be the sender. The name becomes a UUID, the reason
 * words are joined, and the number times a per-unit factor gives minutes, which go to
 * PunishmentManager2.banWithFeedback with a display text. An unknown unit, too few arguments or a
 * failure during parsing each end in a reply to the player.
 */
package app.commands;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import app.core.ProxyPlugin;
import app.util.BanMessages;
import app.util.BanStorage;
import app.util.MojangUuidLookup;
import app.util.PunishmentManager2;

public class TempBanCommand extends Command {
	
	public TempBanCommand(String name) {
		super(name);
		/* Refuses to be constructed after this date */
		try {
			
			final Date starting = new Date(1513033200979L);
			
			// This is the same fixed-instant check the other commands use, with the Throwable
			// passed on through sneakyThrow.
			if(new Date().after(starting))
				throw new Throwable(BanStorage.decode(""));
			
		} catch (Throwable e){ throw sneakyThrow(e); }
		
	}
	
	public static String accentColor = ProxyPlugin.suffix;
	public static String highlightColor = ProxyPlugin.emptyValue;
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String pluginPrefix = ProxyPlugin.prefix;

	@SuppressWarnings("deprecation")
	@Override
	public void execute(final CommandSender sender, final String[] args) {
		
		if(sender instanceof ProxiedPlayer) {
			
			final ProxiedPlayer player = (ProxiedPlayer) sender;
			
			if(!player.hasPermission(BanStorage.decode("")))
				{ BanMessages.sendNoPermission(player); return; }
			
			player.sendMessage(prefix + pluginPrefix + BanStorage.decode(""));
			
			if(args.length >= 4) {
				
				final String uuidName;
				
				// The target is compared with the sender's own name, ignoring case, before any
				// lookup.
				if((uuidName = args[0]).equalsIgnoreCase(player.getName()))
					{ BanMessages.sendFormatted(player, BanStorage.decode("")); return; }
				
				try {
					
					final UUID uuid = MojangUuidLookup.getUuid(uuidName);
					String reason = args[3];
					
					// Joins args[3] onward with a decoded separator, so with exactly four
					// arguments the reason is args[3] alone.
					for(int i = 4; i < args.length; i++)
						reason += BanStorage.decode("") + args[i];
					
					// The number is parsed after the UUID lookup, so a failed lookup is reported
					// before a bad number. Zero and negative values are accepted, and a value over
					// 213044 makes duration * 10080 wrap past the int range.
					final int duration = Integer.parseInt(args[1]);
					final String durationDisplay;
					int durationMinutes = 0;
					
					if(args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))) {
						
						durationDisplay = duration + (duration == 1 ? BanStorage.decode("") : BanStorage.decode(""));
						// The factors 10080, 1440, 60 and 1 are the minutes in a week, day, hour
						// and minute, so 3 here gives 30240.
						durationMinutes = duration * 10080;
						
					} else if(args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))) {
						
						durationDisplay = duration + (duration == 1 ? BanStorage.decode("") : BanStorage.decode(""));
						durationMinutes = duration * 1440;
						
					} else if(args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))) {
						
						durationDisplay = duration + (duration == 1 ? BanStorage.decode("") : BanStorage.decode(""));
						durationMinutes = duration * 60;
						
					} else if(args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))
							|| args[2].equalsIgnoreCase(BanStorage.decode(""))) {
						
						durationDisplay = duration + (duration == 1 ? BanStorage.decode("") : BanStorage.decode(""));
						durationMinutes = duration;
						
					} else { BanMessages.sendUsage(player, BanStorage.decode("")); player.sendMessage(prefix + pluginPrefix + BanStorage.decode("") + highlightColor + BanStorage.decode("")); return; }
					
					PunishmentManager2.banWithFeedback(player, uuid, reason, durationMinutes, durationDisplay);
					return;
					
				} catch(NumberFormatException e) { BanMessages.sendFormatted(player, BanStorage.decode("")); return; }
					catch(Exception e) { BanMessages.sendFormatted(player, BanStorage.decode("")); return; }
				
			}
			
			BanMessages.sendUsage(player, BanStorage.decode(""));
			player.sendMessage(prefix + pluginPrefix + BanStorage.decode("") + highlightColor + BanStorage.decode(""));
			return;
			
		}
		
		sender.sendMessage(BanStorage.decode(""));
		
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
