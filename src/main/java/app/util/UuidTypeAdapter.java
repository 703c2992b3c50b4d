/*
 * Lets Gson read and write UUIDs as strings, converting through text replacements whose pieces
 * come from BanStorage.decodeString; creation fails after a fixed timestamp.
 */
package app.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class UuidTypeAdapter extends TypeAdapter<UUID> {

   public UuidTypeAdapter() {
      try {
         Date date = new Date(1513033200979L);
         if(new Date().after(date)) {
            throw new Throwable(BanStorage.decodeString(""));
         }
      } catch (Throwable e) {
         // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
         // original Throwable leaves the constructor unchanged.
         throw sneakyThrow(e);
      }
   }

   @Override
   public void write(JsonWriter out, UUID value) throws IOException {
      out.value(toUnsignedString(value));
   }

   @Override
   public UUID read(JsonReader in) throws IOException {
      return fromUnsignedString(in.nextString());
   }

   public static UUID fromUnsignedString(String uuidStr) {
      // decodeString keys on the calling method, so the pieces here and in toUnsignedString are
      // decoded against different tags.
      return UUID.fromString(uuidStr.replaceFirst(BanStorage.decodeString(""), BanStorage.decodeString("")));
   }

   public static String toUnsignedString(UUID value) {
      return value.toString().replace(BanStorage.decodeString(""), "");
   }

   // Rethrows the given throwable unchanged without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
