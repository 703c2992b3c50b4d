/*
 * Handles a player command taking exactly one name, which is resolved with MojangUuidLookup and
 * passed to PunishmentManager.unmutePlayer along with the sender. Construction fails past a fixed
 * instant, and the static strings come from ProxyPlugin at class initialization.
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
import app.util.PunishmentManager;

public class ProfileCommand extends Command {

  public ProfileCommand(String str)
  {
    super(str);
    try
    {
      // refuses to create the command after a fixed expiry date
      Date date = new Date(1513033200979L);
      if (new Date().after(date))
      {
        throw new Throwable(BanStorage.getString(""));
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public static String banTable;
  public static String errorPrefix;
  public static String prefix;
  public static String suffix;

  public void execute(CommandSender sender, String[] args) {
    if (sender instanceof ProxiedPlayer)
    {
      ProxiedPlayer p = (ProxiedPlayer) sender;
      if (!p.hasPermission(BanStorage.getString("")))
      {
        BanMessages.sendNoPermission(p);
        return;
      }
      p.sendMessage(prefix + suffix + BanStorage.getString(""));
      // Exactly one argument is accepted; zero, or two or more, gives the usage reply. Unlike the
      // other commands here, there is no check against targeting oneself.
      if (args.length == 1)
      {
        String name = args[0];
        try
        {
          PunishmentManager.unmutePlayer(p, MojangUuidLookup.getUuid(name));
        }
        catch (Exception e)
        {
          BanMessages.sendFormatted(p, BanStorage.getString(""));
        }
        return;
      }
      BanMessages.sendUsage(p, BanStorage.getString(""));
      return;
    }
    // Senders that are not players, such as the console, get only this reply.
    sender.sendMessage(BanStorage.getString(""));
  }

  // throws the given throwable unchanged, without wrapping or declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  static
  {
    banTable = ProxyPlugin.banTable;
    prefix = ProxyPlugin.prefix;
    errorPrefix = ProxyPlugin.errorPrefix;
    suffix = ProxyPlugin.suffix;
  }
}
