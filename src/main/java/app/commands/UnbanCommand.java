/*
 * Lifts a ban. A player with the required permission names one target, MojangUuidLookup resolves
 * it to a UUID, and PunishmentManager2.removeBan gets that UUID with the sender for replies. A
 * header goes out before the arguments are checked. Any other argument count gets a usage reply,
 * and non-players get one fixed message.
 */
package app.commands;

import java.util.Date;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import app.core.ProxyPlugin;
import app.util.BanMessages;
import app.util.BanStorage;
import app.util.MojangUuidLookup;
import app.util.PunishmentManager2;

public class UnbanCommand extends Command {
	
	public UnbanCommand(String name) {
		super(name);
		/* Refuses to be constructed after this date */
		try {
			
			final Date starting = new Date(1513033200979L);
			
			if(new Date().after(starting))
				throw new Throwable(BanStorage.decode(""));
			
		} catch (Throwable e){ throw sneakyThrow(e); }
		
	}

	public static String accentColor = ProxyPlugin.suffix;
	public static String highlightColor = ProxyPlugin.emptyValue;
	public static String messageColor = ProxyPlugin.prefix;
	public static String prefix = ProxyPlugin.messagePrefix;
	
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		if(sender instanceof ProxiedPlayer) {
			
			final ProxiedPlayer player = (ProxiedPlayer) sender;
			
			if(!player.hasPermission(BanStorage.decode(""))) 
				{ BanMessages.sendNoPermission(player); return; }
			
			player.sendMessage(prefix + messageColor + BanStorage.decode(""));
			
			if(args.length == 1) {
				
				final String uuidName = args[0];
				
				try {
				
					// Lookup and removal run inside one try, so a failure in either gives the same
					// error reply and ends the command.
					PunishmentManager2.removeBan(player, MojangUuidLookup.getUuid(uuidName));
					
				} catch(Exception e) { BanMessages.sendFormatted(player, BanStorage.decode("")); return; }
				
				return;
				
			}
			
			BanMessages.sendUsage(player, BanStorage.decode(""));
			
			return;
			
		}
		
		sender.sendMessage(BanStorage.decode(""));
		
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
