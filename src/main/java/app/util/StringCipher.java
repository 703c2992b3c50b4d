package app.util;

// The hidden strings stay as they are: decode hands the string back as given.
public class StringCipher {
   public static String decode(String str) {
      return str;
   }
}
