package app.proxy.core.util;

// The hidden strings stay as they are: decrypt hands the string back as given.
public class StringCipher {
	public static String decrypt(String str) {
		return str;
	}
}
