/*
 * Shows a player's punishment details. A player with the required permission passes one name,
 * which MojangUuidLookup turns into a UUID for PunishmentManager2.showDetails. A header is sent
 * before the arguments are checked, so usage and error replies come after it. Non-player senders
 * get one fixed message.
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

public class BanHistoryCommand extends Command {

	public static String accentColor = ProxyPlugin.suffix;
	public static String highlightColor = ProxyPlugin.emptyValue;
	public static String prefix = ProxyPlugin.messagePrefix;
	public static String pluginPrefix = ProxyPlugin.prefix;
	
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		
		if(sender instanceof ProxiedPlayer) {
			
			final ProxiedPlayer player = (ProxiedPlayer) sender;
			
			if(!player.hasPermission(BanStorage.decode("")))
				{ BanMessages.sendNoPermission(player); return; }
			
			player.sendMessage(prefix + pluginPrefix + BanStorage.decode(""));
			
			if(args.length == 1) {
				
				String uuidName = args[0];
				
				try {
					
					// A failed lookup or any exception from showDetails falls into the same catch
					// and gets one error reply.
					PunishmentManager2.showDetails(player, MojangUuidLookup.getUuid(uuidName));
					
				} catch(Exception e) { BanMessages.sendFormatted(player, BanStorage.decode("")); return; }
				
				return;
				
			}
			
			BanMessages.sendUsage(player, BanStorage.decode(""));
			
			return;
			
		}
		
		sender.sendMessage(BanStorage.decode(""));
		
	}
	
	public BanHistoryCommand(String name) {
		super(name);
		/* Refuses to be constructed after this date */
		try {
			
			final Date starting = new Date(1513033200979L);
			
			// The instant is fixed, so once the clock passes it every construction throws and the
			// command cannot be created.
			if(new Date().after(starting))
				throw new Throwable(BanStorage.decode(""));
			
		} catch (Throwable e){ throw sneakyThrow(e); }
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
