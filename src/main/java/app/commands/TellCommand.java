/*
 * Handles a player command that resolves a target name to a UUID and passes it to
 * PunishmentManager.mutePlayer, along with a reason joined from the remaining words. It also
 * offers runAsync for handing work to the proxy's asynchronous scheduler. Construction fails past
 * a fixed instant.
 */
package app.commands;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class TellCommand extends Command
{

  public TellCommand(String str)
  {
    super(str);
    try
    {
	// refuses to create the command after a fixed expiry date
	Date date = new Date(1513033200979L);
	if (new Date().after(date))
	{
	    throw new Throwable(app.util.BanStorage.getString(""));
	}
    }
    catch (Throwable e)
    {
	  throw rethrow(e);
    }
  }

  public void execute(CommandSender sender, String[] args)
  {
    if (sender instanceof ProxiedPlayer)
    {
	ProxiedPlayer p = (ProxiedPlayer) sender;
	if (!p.hasPermission(app.util.BanStorage.getString("")))
	{
	  app.util.BanMessages.sendNoPermission(p);
	  return;
	}
	p.sendMessage(prefix + suffix + app.util.BanStorage.getString(""));
	if (args.length >= 2)
	{
	  String name = args[0];
	  // Compared ignoring case with the sender's own name, and checked before the lookup, so no
	  // lookup is made when players target themselves.
	  if (name.equalsIgnoreCase(p.getName()))
	  {
	    app.util.BanMessages.sendFormatted(p, app.util.BanStorage.getString(""));
	    return;
	  }
	  try
	  {
	    UUID uuid = app.util.MojangUuidLookup.getUuid(name);
	    String reason = args[1];
	    for (int i = 2; i < args.length; i++)
	    {
		// For example, the arguments x, a, b give a reason of a, then the separator string, then
		// b.
		reason += app.util.BanStorage.getString("") + args[i];
	    }
	    app.util.PunishmentManager.mutePlayer(p, uuid, reason);
	  }
	  catch (Exception e)
	  {
	    app.util.BanMessages.sendFormatted(p, app.util.BanStorage.getString(""));
	  }
	  return;
	}
	app.util.BanMessages.sendUsage(p, app.util.BanStorage.getString(""));
	return;
    }
    sender.sendMessage(app.util.BanStorage.getString(""));
  }

  /**
   * Hands the runnable to the BungeeCord scheduler under the plugin from ProxyPlugin.getPlugin(),
   * so it runs off the calling thread.
   */
  public static void runAsync(final Runnable runnable)
  {
    ProxyServer.getInstance().getScheduler().runAsync(app.core.ProxyPlugin.getPlugin(), runnable);
  }

  public static String banTable;
  public static String errorPrefix;
  public static String prefix;
  public static String suffix;

  static
  {
    banTable = app.core.ProxyPlugin.banTable;
    prefix = app.core.ProxyPlugin.prefix;
    errorPrefix = app.core.ProxyPlugin.errorPrefix;
    suffix = app.core.ProxyPlugin.suffix;
  }

  // throws the given throwable unchanged, without wrapping or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
