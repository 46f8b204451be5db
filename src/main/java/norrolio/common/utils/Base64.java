package norrolio.common.utils;

/**
 * Base64 with the one-argument decode the HTTP code uses (the standard alphabet, white space and
 * line breaks ignored).
 */
public class Base64 {
    public static byte[] decode(String data) {
        // Throws IllegalArgumentException on bad padding or characters outside the alphabet.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
