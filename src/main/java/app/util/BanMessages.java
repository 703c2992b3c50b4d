/*
 * Sends chat messages to a ProxiedPlayer, each starting with the prefix and secondary color taken
 * from ProxyPlugin and followed by text from BanStorage.decodeString; sendUsage routes through
 * sendFormatted, so it gets that lead-in too.
 */
package app.util;

import java.util.Date;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import app.core.ProxyPlugin;

public class BanMessages {
   /**
    * Copied once when the class loads, so later reassignment of the ProxyPlugin fields does not
    * reach these copies.
    */
   public static String prefix = ProxyPlugin.messagePrefix;
   public static String primaryColor = ProxyPlugin.suffix;
   public static String secondaryColor = ProxyPlugin.prefix;
   public static String emptyValue = ProxyPlugin.emptyValue;

   // Refuses to be created after the expiry date.
   public BanMessages() throws Throwable {
      // The check runs only when an instance is created; the static senders never run it.
      Date date = new Date(1513033200979L);
      if(new Date().after(date)) {
         throw new Throwable(BanStorage.decodeString(""));
      }
   }

   public static void sendUsage(ProxiedPlayer p, String str) {
      sendFormatted(p, BanStorage.decodeString("") + emptyValue + BanStorage.decodeString("") + str);
   }

   public static void sendNoPermission(ProxiedPlayer p) {
      p.sendMessage(prefix + secondaryColor + BanStorage.decodeString(""));
   }

   public static void sendFormatted(ProxiedPlayer p, String str) {
      p.sendMessage(prefix + secondaryColor + BanStorage.decodeString("") + str);
   }

   public static void sendBare(ProxiedPlayer p) {
      p.sendMessage(prefix + secondaryColor + BanStorage.decodeString(""));
   }
}
