/*
 * Zips a single file into a new archive holding one named entry, copying it through an 8 KB buffer
 * and answering success as a boolean instead of throwing.
 */
package norrolio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Writes zipFile as a zip archive holding one entry, entryName, with the content of source.
     *
     * @return false (having logged why) when it could not be written
     */
    public static boolean CreateZip(File source, File zipFile, String entryName) {
        FileInputStream in = null;
        ZipOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            out.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
            out.close();
            // Clearing out after a successful close keeps the finally block from closing it a
            // second time.
            out = null;
            return true;
        } catch (IOException e) {
            L.e(e, "CreateZip(%s) failed", source);
            return false;
        } finally {
            // On failure both streams are closed here; a failing close is only logged and does not
            // change the answer already chosen.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                L.e(e, "CreateZip(%s) unable to close", source);
            }
        }
    }
}
