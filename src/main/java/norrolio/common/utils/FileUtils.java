package norrolio.common.utils;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {


    /**
     * Get a File reference to a location potentially in the external memory.
     *
     * @param ctx
     *            - The system context. Reference from application
     * @param filename
     *            - name of the file
     *
     * @param forceInternalStorage
     *            - Setting this to true will force the file to be located only in internal memory
     *            (inaccessible to the user when the device is mounted)
     */

    public static File getFile(Context ctx, String filename, boolean forceInternalStorage) {
        File retFile = null;
        // External storage is used only when it is mounted read-write and the app holds
        // WRITE_EXTERNAL_STORAGE; otherwise the internal path below is used.
        if (!forceInternalStorage) {
            boolean externalStorageAvailable = false;
            boolean externalStorageWriteable = false;


            String state = Environment.getExternalStorageState();

            // MEDIA_MOUNTED means both readable and writable; read-only mounts report a different
            // state and are skipped.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                externalStorageAvailable = true;
                externalStorageWriteable = true;
            }

            if (externalStorageAvailable && externalStorageWriteable) {
                try {
                    if (AndroidUtils.hasPermission(ctx, ctx.getPackageName(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        File externalDir = Environment.getExternalStorageDirectory();

                        // The file sits under Android/data/<package>/files on external storage,
                        // and mkdirs creates that path if it is missing.
                        externalDir = new File(externalDir,
                            AndroidUtils.usFormat("Android/data/%s/files",
                            ctx.getPackageName()));
                        externalDir.mkdirs();
                        retFile = new File(externalDir, filename);
                    } else {
                        // Thrown only to reach the catch below, which logs it and falls back to
                        // internal storage. Callers never see this exception.
                        throw new SecurityException(
                                "You must have android.permission.WRITE_EXTERNAL_STORAGE to use getFile() with external storage!");
                    }
                } catch (Throwable ex) {
                    if(L.isEnabled()) L.e(ex, "getFile() failed for external memory for file: %s",
                            filename);
                }
            }

        }

        // fall back to internal storage
        if (retFile == null) {
            try {
                // getFileStreamPath rejects names containing a path separator, so subdirectories
                // are not supported here.
                retFile = ctx.getFileStreamPath(filename);
            }
            catch (Throwable ex) {
                if(L.isEnabled()) L.e(ex, "getFile() failed for internal memory for file: %s",
                        filename);
            }

        }

        // May be null when both locations fail; callers have to check for it.
        return retFile;
    }



    /**
     * Writes a file to External Memory (if available). If external memory is not available, writes
     * to internal memory! Also, this does *NOT* support writing files to a subdirectory!
     *
     * @param ctx
     *            System context. Obtained from an activity or application
     * @param filename
     *            - Requested file name
     * @param is
     *            - InputStream to create the file.
     * @param forceInternalMemory
     *            - Setting this to true will force the file to be written only to internal memory
     *            (inaccessible to the user when the device is mounted)
     * @return True if the file was written, false otherwise
     */
    public static boolean writeFile(Context ctx, String filename, InputStream is,
            boolean forceInternalMemory) {
        boolean retval = false;

        BufferedOutputStream bos = null;
        File outFile = null;

        try {
            outFile = getFile(ctx, filename, forceInternalMemory);
            if (outFile == null) {
                if(L.isEnabled()) L.e("Cannot get access to file %s", filename);
                return false;
            }

            // Deleting first ensures a shorter new payload does not leave bytes of the old file
            // behind.
            if (outFile.exists()) {
                outFile.delete();
            }

            // If the old file could not be deleted it still exists, so creation is skipped and the
            // FileOutputStream below truncates it.
            if (!outFile.exists() && !outFile.createNewFile()) {
                if(L.isEnabled()) L.es(
                    "The file '%s' cannot be created.", filename);
                return false;
            }

            try {
                bos = new BufferedOutputStream(new FileOutputStream(outFile));
            }
            catch (IOException e) {
                if(L.isEnabled()) L.e(e, "The file '%s' cannot be created.", filename);
                return false;
            }

            byte[] buf = new byte[32 * 1024];

            int len;
            // Stops on a 0-byte read as well as on -1. The input stream is never closed here; that
            // is left to the caller.
            while ((len = is.read(buf)) > 0)
                bos.write(buf, 0, len);
            bos.flush();
            retval = true;
            if(L.isEnabled()) L.d("The file '%s' has been succesfully written to: %s ", filename, outFile.getAbsolutePath());

        } catch (Exception e) {

            if (outFile != null) {
                // A failed write removes the partial file, so the target is either complete or
                // absent.
                boolean deleted = outFile.delete();
                if(L.isEnabled()) L.e(e, "File '%s' write failed, file " + (deleted ? "was deleted." : "was not deleted."),
                        filename);
            } else {
                if(L.isEnabled()) L.e(e, "File '%s' write failed, outFile is null!",
                        filename);
            }

        } finally {
            if (bos != null) {

                try {
                    bos.close();
                } catch (IOException e) {
                    if(L.isEnabled()) L.e("Could not close output stream when attempted to write file '%s'",
                            filename);
                }
            }
        }

        return retval;
    }


    /**
     * Reads an existing file. Encapsulates the use of internal/external memory. You must be sure to
     * close the returned {@link InputStream} once you finish reading it.
     *
     * @param ctx
     *            System context. Obtained from an activity or application
     * @param filename
     *            - Requested file name
     * @param forceInternalMemory
     *            - Setting this to true will force the file to be read only from internal memory
     * @return a stream of the file, or null if it cannot be opened
     */
    public static InputStream readFile(Context ctx, String filename, boolean forceInternalMemory) {
        InputStream retval = null;
        File inputFile = getFile(ctx, filename, forceInternalMemory);

        if (inputFile != null && inputFile.exists()) {


            try {
                retval = new FileInputStream(inputFile);
            }
            catch (FileNotFoundException e) {
                if(L.isEnabled()) L.e(e, "Cannot create FileInputStream for file '%s'.", filename);
            }
        } else {
            if(L.isEnabled()) L.e("The file '%s' does not exist or cannot be opened.", filename);
        }
        return retval;
    }


    /**
     * Returns the size of a file in external memory. just stats the file, so if the file is already
     * opened for reading or writing it won't have an effect on this function.
     *
     * @param ctx
     *            System context
     * @param filename
     *            The file to stat
     * @return the size of a file in bytes or -1 if no file reference could be obtained
     */
    public static long getFileSize(Context ctx, String filename) {
        // With external storage allowed, this may stat a different file than one written with
        // forceInternalMemory; a missing file reports 0 through File.length, not -1.
        File file = getFile(ctx, filename, false);
        return file == null ? -1 : file.length();
    }

    /**
     * Removes a file in internal or external memory
     *
     * @param ctx
     *            System context
     * @param filename
     *            The file to delete
     * @return True if successful, false if unsuccessful (or the file doesn't exist!)
     */
    public static boolean deleteFile(Context ctx, String filename) {
        // Resolves the same way as getFileSize, so files written only to internal storage are not
        // found here while external storage is usable.
        File file = getFile(ctx, filename, false);
        return file != null ? file.delete() : false;
    }
}
