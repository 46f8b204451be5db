package norrolio.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads streams to their end. The caller keeps ownership of the stream and closes it.
 */
public class StreamUtils {
    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole stream is held in memory. An empty stream gives an empty array.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the stream as UTF-8 text.
     */
    public static String readToEnd(InputStream is) throws IOException {
        // Bytes that are not valid UTF-8 become replacement characters and raise no error.
        return new String(readAllBytes(is), "UTF-8");
    }
}
