/*
 * Handles a player command taking a target name, a number, a unit word and a reason, converts the
 * duration to minutes and passes all of it to PunishmentManager.muteWithDetails. The constructor
 * fails once the clock passes a fixed instant. execute requires a player sender with permission,
 * rejects self-targeting, resolves the name with MojangUuidLookup, then parses the duration; each
 * failure ends in a reply to the sender, not an exception.
 */
package app.commands;

import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BanCommand extends Command {

  public BanCommand(String str)
  {
    super(str);
    // The Throwable thrown below is caught just after and passed on unchanged, so construction
    // fails and no command object is produced.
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
	// Sent to every permitted player before any argument check, so it also comes before usage and
	// error replies.
	p.sendMessage(prefix + suffix + app.util.BanStorage.getString(""));
	// Expected layout is name, number, unit word, then one or more reason words; fewer than four
	// arguments falls through to the usage reply at the end.
	if (args.length >= 4)
	{
          String name = args[0];
	  if (name.equalsIgnoreCase(p.getName()))
	  {
	    app.util.BanMessages.sendFormatted(p, app.util.BanStorage.getString(""));
	    return;
	  }
	  try
	  {
	    UUID uuid = app.util.MojangUuidLookup.getUuid(name);
	    String reason = args[3];
	    // Words from index 4 on are appended to args[3], with a separator string before each.
	    for (int i = 4; i < args.length; i++)
	    {
		reason += app.util.BanStorage.getString("") + args[i];
	    }
	    int time = Integer.parseInt(args[1]);
	    int realTime = 0;
	    String timeUnit = "";
	    // duration is converted to minutes
	    if ((args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))))
	    {
		timeUnit = time + (time == 1 ? app.util.BanStorage.getString("") : app.util.BanStorage.getString(""));
		realTime = time * 10080;
	    }
	    else if ((args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))))
	    {
		timeUnit = time + (time == 1 ? app.util.BanStorage.getString("") : app.util.BanStorage.getString(""));
		realTime = time * 1440;
	    }
	    else if ((args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))))
	    {
		timeUnit = time + (time == 1 ? app.util.BanStorage.getString("") : app.util.BanStorage.getString(""));
		realTime = time * 60;
	    }
	    else if ((args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))) || (args[2].equalsIgnoreCase(app.util.BanStorage.getString(""))))
	    {
		timeUnit = time + (time == 1 ? app.util.BanStorage.getString("") : app.util.BanStorage.getString(""));
		realTime = time;
	    }
	    else
	    {
		app.util.BanMessages.sendUsage(p, app.util.BanStorage.getString(""));
		p.sendMessage(prefix + suffix + app.util.BanStorage.getString("") + errorPrefix + app.util.BanStorage.getString(""));
		return;
	    }
	    app.util.PunishmentManager.muteWithDetails(p, uuid, reason, realTime, timeUnit);
	    return;
	  }
	  catch (NumberFormatException e)
	  {
	    app.util.BanMessages.sendFormatted(p, app.util.BanStorage.getString(""));
	    return;
	  }
	  catch (Exception e) {
	    app.util.BanMessages.sendFormatted(p, app.util.BanStorage.getString(""));
	    return;
	  }
	}
	app.util.BanMessages.sendUsage(p, app.util.BanStorage.getString(""));
	p.sendMessage(prefix + suffix + app.util.BanStorage.getString("") + errorPrefix + app.util.BanStorage.getString(""));
	return;
    }
    sender.sendMessage(app.util.BanStorage.getString(""));
  }
  
  public static String suffix;
  public static String banTable;
  public static String prefix;
  public static String errorPrefix;
  
  static {
	  suffix = app.core.ProxyPlugin.suffix;
	  banTable = app.core.ProxyPlugin.banTable;
	  prefix = app.core.ProxyPlugin.prefix;
	  errorPrefix = app.core.ProxyPlugin.errorPrefix;
  }

  // throws the given throwable unchanged, without wrapping or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
}
