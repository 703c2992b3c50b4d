/*
 * Reads and writes a per-UUID integer in ProxyPlugin.countTable through
 * ProxyPlugin.databaseConnection, building each SQL text from decodeString pieces around the table
 * name, UUID and value. The three store methods and three query methods share one shape, but
 * decodeString keys on its caller's method name, so identical-looking calls in different methods
 * can yield different text.
 */
package app.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import app.core.ProxyPlugin;

public class BanStorage {
   public static void storeValueCopy(UUID uuid, int value) {
      ProxyPlugin.databaseConnection.update(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid.toString() + BanStorage.decodeString("") + value + BanStorage.decodeString(""));
   }

   // Decodes a string, keyed on the calling class and method name.
   public static String decodeString(String str) {
      // Frame 0 is decodeString itself, so frame 1 is the direct caller; moving a call into
      // another method or class changes the decoded result.
      StackTraceElement element = (new RuntimeException()).getStackTrace()[1];
      String tag = (new StringBuffer(element.getClassName())).append(element.getMethodName()).toString();
      int tagIndex = tag.length() - 1;
      int spareKey = (2 ^ 5) << 4 ^ (3 << 2 ^ 1);
      int length = str.length();
      char[] charArray = new char[length];
      int secondKey = 5 << 4 ^ (3 << 2 ^ 1);
      int firstKey = (2 ^ 5) << 4 ^ 4 << 1;

      int key = tagIndex;

      // Works from the last character backward in pairs: the later character of each pair is XORed
      // with firstKey, the earlier with secondKey, both with the same tag character. For length 5,
      // indices 4 and 3 use the last tag character, 2 and 1 the one before it, and 0 the one
      // before that with firstKey.
      for(int count = length - 1; count >= 0; ) {
         int curCount = count--;
         charArray[curCount] = (char)(firstKey ^ (str.charAt(curCount) ^ tag.charAt(key)));
         if(count < 0) {
            break;
         }

         int nextCount = count--;
         charArray[nextCount] = (char)(secondKey ^ (str.charAt(nextCount) ^ tag.charAt(key)));
         key--;
         // Each pair uses one tag character, so wrapping to the tag's end lets inputs longer than
         // twice the tag length keep cycling through it.
         if(key < 0) {
            key = tagIndex;
         }
      }

      return new String(charArray);
   }

   // The hidden strings stay as they are: these hand the string back as given.
   public static String decode(String str) {
      return str;
   }

   public static String text(String str) {
      return str;
   }

   public static String getString(String str) {
      return str;
   }

   public static void storeValue(UUID uuid, int value) {
      ProxyPlugin.databaseConnection.update(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid.toString() + BanStorage.decodeString("") + value + BanStorage.decodeString(""));
   }

   /**
    * Blocks creation after the fixed timestamp; the static methods never run this check.
    */
   public BanStorage() throws Throwable {
      Date date = new Date(1513033200979L);
      if(new Date().after(date)) {
         throw new Throwable(decodeString(""));
      }
   }

   public static int queryValueCopy(UUID uuid) {
      try {
         ResultSet result = ProxyPlugin.databaseConnection.query(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid + BanStorage.decodeString(""));
         // No row for the UUID reads as 0, so a missing record and a stored 0 look the same to
         // callers.
         if(!result.next()) {
            return 0;
         } else {
            return result.getInt(BanStorage.decodeString(""));
         }
      } catch (SQLException e) {
         // The failure is printed and rethrown unchecked, so callers need no SQLException handling
         // but still see the error.
         e.printStackTrace();
         throw new IllegalStateException(e);
      }
   }

   public static int queryValue(UUID uuid) {
      try {
         ResultSet result = ProxyPlugin.databaseConnection.query(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid + BanStorage.decodeString(""));
         if(!result.next()) {
            return 0;
         } else {
            return result.getInt(BanStorage.decodeString(""));
         }
      } catch (SQLException e) {
         e.printStackTrace();
         throw new IllegalStateException(e);
      }
   }

   public static void storeValueAlt(UUID uuid, int value) {
      ProxyPlugin.databaseConnection.update(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid.toString() + BanStorage.decodeString("") + value + BanStorage.decodeString(""));
   }

   public static int queryValueAlt(UUID uuid) {
      try {
         ResultSet result = ProxyPlugin.databaseConnection.query(BanStorage.decodeString("") + ProxyPlugin.countTable + BanStorage.decodeString("") + uuid + BanStorage.decodeString(""));
         if(!result.next()) {
            return 0;
         } else {
            return result.getInt(BanStorage.decodeString(""));
         }
      } catch (SQLException e) {
         e.printStackTrace();
         throw new IllegalStateException(e);
      }
   }
}
