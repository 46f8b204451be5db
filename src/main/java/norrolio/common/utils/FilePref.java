package norrolio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A pure java alternative to {@link android.content.SharedPreferences}
 *
 * FilePref provides a similar interface to {@link android.content.SharedPreferences} except that
 * it will force a read from disk for all operations made of it's {@link Editor}. Each commit cycle
 * incurs the overhead of a file read and a file write operation.
 *
 * When multiprocess protection is enabled, all data is written to a temporary file that is then
 * renamed over the original file once the write is completed.
 *
 * FilePref files are laid out as follows:
 *
 * [8 byte MAGIC]
 * [key value pairs]
 * [8 byte MAGIC]
 *
 * If the leading MAGIC is not found when a file is loaded, {@link FilePref} will load the file
 * using the "old format" which is:
 *
 * [key value pairs]
 *
 * With each key and each value formatted as:
 * [int byte length] [string encoded into bytes]
 *
 * key and value string (de)serialization functions can be found in {@link
 * FilePref#writeString(java.io.DataOutputStream, String)} and {@link FilePref#readString(java.io.RandomAccessFile, boolean)}
 *
 */
public class FilePref {
    private static final char SET_DELIMITER = ',';

    /**
     * Written at both the start and the end of new format files; its presence at the start is what
     * tells the new format from the old.
     */
    private static final long MAGIC = -77216799507222185L;
    private static final int MAGIC_LEN_BYTES = 8;

    private static final int MAX_ALLOWED_ENTRY_LENGTH_BYTES = 1024 * 1024 * 4;

    private static final String TAG = "FilePref";

    public static boolean sTestMode = false;




    private final Map<String, String> data = new TreeMap<String, String>();
    private final Context context;
    private final String fileName;
    private final String prefName;
    private final boolean mCompatibility;

    private static final Random sRandom = new Random();
    /**
     * Set to false when you don't want to incur the performance penalty of writing to a temp file,
     * then renaming it over the original
     */
    private boolean multiprocessProtection;
    private File prefFile;
    private long prefFileLastModified;

    public FilePref(Context context, String prefName, boolean compatibility, boolean multiprocessSupport) {
        this.context = context;
        this.prefName = prefName;
        fileName = prefName + ".pref";
        // multiprocess protection is always off in test mode
        this.multiprocessProtection = multiprocessSupport && !sTestMode;
        mCompatibility = compatibility;
        load(compatibility);
    }

    public FilePref(Context context, String preferencesName, boolean compatibility) {
        this(context, preferencesName, compatibility, true);
    }

    public FilePref(Context context, String preferencesName) {
        this(context, preferencesName, false);
    }

    public synchronized boolean contains(String key) {
        // A null key always reads as absent, so every getter returns its default for null.
        return key != null ? data.containsKey(key) : false;
    }

    public synchronized String getString(String key, String def) {
        reloadPrefFileIfTimestampChanged();
        return contains(key) ? data.get(key) : def;
    }

    private void reloadPrefFileIfTimestampChanged() {
        prefFile = FileUtils.getFile(context, fileName, true);
        if (prefFile != null) {
            // Only a strictly newer modification time triggers a reload. Writes that fall inside
            // the filesystem's timestamp granularity can therefore go unseen.
            if (prefFile.lastModified() > prefFileLastModified) {
                if(L.isEnabled()) L.d("file pref %s has changed, reloading...", prefFile.getAbsoluteFile());
                // The reload keeps the compatibility mode, so SharedPreferences entries merged by
                // the constructor stay.
                load(mCompatibility);
            }
        } else
            if(L.isEnabled()) L.w("file pref '%s' cannot be reloaded, it doesn't exist!!!!!", prefFile!=null? prefFile.getAbsoluteFile() : fileName);
    }

    public synchronized int getInt(String key, int def) {
        try {
            reloadPrefFileIfTimestampChanged();
            return contains(key) ? Integer.parseInt(data.get(key)) : def;
        }
        catch (NumberFormatException ex) {
            Log.w(TAG, "Key: '" + key
                    + "' requested as int, but value was not in the correct format. Returning default value instead");
            return def;
        }

    }

    public synchronized float getFloat(String key, float def) {
        try {
            reloadPrefFileIfTimestampChanged();
            return contains(key) ? Float.parseFloat(data.get(key)) : def;
        }
        catch (NumberFormatException ex) {
            Log.w(TAG, "Key: '" + key
                    + "' requested as float, but value was not in the correct format. Returning default value instead");
            return def;
        }
    }

    public synchronized long getLong(String key, long def) {
        try {
            reloadPrefFileIfTimestampChanged();
            return contains(key) ? Long.parseLong(data.get(key)) : def;
        }
        catch (NumberFormatException ex) {
            Log.w(TAG, "Key: '" + key
                    + "' requested as long, but value was not in the correct format, returning default value instead");
            return def;
        }


    }

    public synchronized boolean getBoolean(String key, boolean def) {
        try {
            reloadPrefFileIfTimestampChanged();
            // Boolean.parseBoolean never throws; any value other than "true", case-insensitive,
            // reads as false.
            return contains(key) ? Boolean.parseBoolean(data.get(key)) : def;
        }
        catch (NumberFormatException ex) {
            Log.w(TAG, "Key: '" + key
                    + "' requested as boolean, but value was not in the correct format, returning default value instead");
            return def;
        }
    }


    public synchronized Set<String> getStringSet(String key) {
        reloadPrefFileIfTimestampChanged();
        // A missing key yields an empty, mutable HashSet, while a present one yields a sorted
        // TreeSet.
        return contains(key) ? deserializeStringSet(data.get(key)) : new HashSet<String>();
    }

    public FilePref.Editor edit() {
        return new EditorImpl();
    }

    /**
     * Deletes this preference file, along with the data in memory
     */
    public synchronized boolean delete() {
        data.clear();
        File file = FileUtils.getFile(context, fileName, true);
        return file != null && file.exists() ? file.delete() : false;
    }

    private synchronized void load(boolean compatibility) {
        // Entries live in a TreeMap, so each save writes keys in sorted order. What was loaded
        // before is kept aside in case the file cannot be read.
        Map<String, String> previous = new TreeMap<String, String>(data);
        data.clear();

        if (compatibility) {
            // SharedPreferences go in first so that values from the file override them for the
            // same key.
            loadSharedPref();
        }

        loadPrefFile(previous);
    }

    private void loadSharedPref() {
        // shared preferences are read without MODE_MULTI_PROCESS
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Map<String, ?> prefData = pref.getAll();
        if (prefData != null) {
            for (Map.Entry<String, ?> entry : prefData.entrySet()) {
                // Every value is stored through toString, except that a Set from SharedPreferences
                // is joined in this class's comma format.
                data.put(entry.getKey(), entry.getValue() instanceof Set
                        ? TextUtils.join(Character.toString(SET_DELIMITER), (Set<?>) entry.getValue())
                        : entry.getValue().toString());
            }
        }
    }

    private void loadPrefFile(Map<String, String> previous) {
        prefFile = FileUtils.getFile(context, fileName, true);
        if (prefFile != null && prefFile.exists()) {
            RandomAccessFile raf = null;
            boolean isOldFilePref = false;
            try {
                // The timestamp is taken before reading, so a write that lands during the read
                // still looks newer on the next check.
                prefFileLastModified = prefFile.lastModified();
                raf = new RandomAccessFile(prefFile, "r");
                // A file shorter than 8 bytes, or one whose first long is not MAGIC, is read as
                // the headerless old format from offset 0.
                if (raf.length() < MAGIC_LEN_BYTES || raf.readLong() != MAGIC) {
                    isOldFilePref = true;
                    Ln.d("Detected older file pref version for FilePref " + fileName
                            + ", ignoring magic header and eof");
                    // go back to beginning of file
                    raf.seek(0);
                }
                if (!isOldFilePref) {
                    // The new format must also end with MAGIC; a missing trailer means a truncated
                    // write, and the whole file is rejected instead of being read partially.
                    raf.seek(raf.length() - MAGIC_LEN_BYTES);
                    if (raf.readLong() != MAGIC) {
                        throw new IOException(
                                "Unable to find MAGIC_EOF in FilePref, file name: " + fileName);
                    }
                    // skip past the leading MAGIC
                    raf.seek(MAGIC_LEN_BYTES);
                }
                while (true) {
                  try {
                    String key = readString(raf, isOldFilePref);
                    if (key == null)
                      break;
                    try {
                      String value = readString(raf, isOldFilePref);
                      data.put(key, value);
                    } catch (InvalidLenException e) {
                      String errMsg = AndroidUtils.usFormat(
                          "FilePrefFail file name: %s isOldFilePref = %b might be corrupt :/ some data might have been lost, attempted to read: %d bytes",
                          this.fileName, isOldFilePref, e.getNumBytesAttemptedToRead());
                      Ln.e(e, errMsg);
                    }
                  } catch (EOFException e) {
                    break;
                  }
                }

            }
            catch (IOException ex) {
                Ln.e(ex, "Unable to load preferences: '" + fileName + "' isOldFilePref? "
                        + isOldFilePref);
                // The entries loaded before stay, so a following save does not write over the
                // file with only its own changes.
                data.clear();
                data.putAll(previous);
            }
            finally {

                if (raf != null) {
                    try {
                        raf.close();
                    }
                    catch (IOException e) {
                        Log.w(TAG, "Unable to close file input stream for: '" + fileName);
                    }
                }
            }
        }
    }

    private static final String readString(RandomAccessFile raf, boolean isOldFilePref) throws IOException {
        // Called at the trailing MAGIC of the new format this returns null, which tells the load
        // loop the pairs are done. The old format has no trailer, so its end is found by readInt
        // throwing EOFException.
        if (isOldFilePref || raf.getFilePointer() != raf.length() - MAGIC_LEN_BYTES) {
            int entryLen = raf.readInt();
            // Length bounds are checked only for the old format; there a missing header means
            // garbage could be read as a length, and 4 MB caps the allocation.
            if (isOldFilePref && (entryLen > MAX_ALLOWED_ENTRY_LENGTH_BYTES || entryLen < 0))
                throw new InvalidLenException(entryLen);
            if (entryLen > 0) {
                byte[] data = new byte[entryLen];
                // A single read call, and its return value is not checked, so a short read leaves
                // the tail of the array zeroed.
                raf.read(data);
                // Decoded with the platform default charset, the same one writeString encodes with
                // via getBytes().
                return new String(data);
            } else {
                // A zero length stores an empty string value, which is distinct from the null
                // returned at the trailer.
                return new String();
            }
        } else
            return null;
    }

    /**
     * Each commit reloads the file and merges the editor's changes on top. Concurrent writers
     * therefore keep each other's untouched keys, while the last writer wins for a shared key.
     */
    private synchronized void save(Map<String, String> changes) {
        // reload from file before merging the changes
        load(this.mCompatibility);

        if (changes != null) {
            for (Map.Entry<String, String> change : changes.entrySet()) {
                data.put(change.getKey(), change.getValue());
            }
        }

        DataOutputStream dos = null;
        FileOutputStream fos = null;
        try {
            File renameSourceFile = null;

            if (multiprocessProtection) {
                // The random suffix keeps two processes from writing the same temp file; the
                // suffix can be negative, giving names such as "x.pref-123".
                String tempFileName = fileName + sRandom.nextInt();
                // write to a temp file first, then rename it over the original
                renameSourceFile = FileUtils.getFile(context, tempFileName, true);
                // openFileOutput takes a bare name, so the temp file must be in the same internal
                // directory that getFile(..., true) resolves to.
                fos = context.openFileOutput(renameSourceFile.getName(), Context.MODE_PRIVATE);
            } else {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            }

            dos = new DataOutputStream(fos);
            dos.writeLong(MAGIC);
            for (Map.Entry<String, String> datum : data.entrySet()) {
                writeString(dos, datum.getKey());
                writeString(dos, datum.getValue());
            }
            // The trailing MAGIC is what load uses to detect a complete file. A write cut off
            // before this point is rejected on the next load.
            dos.writeLong(MAGIC);

            if (multiprocessProtection) {
                // close the temp stream, then rename the temp file to the permanent file
                boolean streamWasClosed = false;
                // The stream is closed before the rename so all bytes reach the file first; fos is
                // nulled so the finally block does not close it again.
                if (fos != null) {
                    try {
                        fos.close();
                        fos = null;
                        streamWasClosed = true;
                    }
                    catch (IOException ex) {
                        Log.w(TAG, "Unable to close file stream for: '" + fileName
                                + "prior to renaming, rename may fail");
                        streamWasClosed = false;
                    }
                }

                if (renameSourceFile != null) {
                    // The rename replaces the old file in one step, so readers see either the old
                    // contents or the new, never a partial write.
                    if (!renameSourceFile.renameTo(prefFile)) {
                        throw new IOException("Cannot rename "
                                + renameSourceFile.getAbsolutePath() + " to "
                                + prefFile.getAbsolutePath() + " close? " + streamWasClosed
                                + " can write? " + prefFile.canWrite());
                    }

                    // refresh the file reference and timestamp so the file isn't reloaded
                    prefFile = FileUtils.getFile(context, prefFile.getName(), true);
                    this.prefFileLastModified = prefFile.lastModified();
                }
            } else
                this.prefFileLastModified = System.currentTimeMillis();

        }
        catch (IOException ex) {
            Ln.e(ex, "FilePref Unable to save preferences: '" + fileName + "'");
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.w(TAG, "Unable to close file stream for: '" + fileName
                            + "', data may be lost");
                }
            }
        }

    }

    private static final void writeString(DataOutputStream stream, String str) throws IOException {
        // Encoded with the default charset; the int prefix is the byte count, not the char count.
        // A null key or value throws NullPointerException here.
        byte[] bytes = str.getBytes();
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    private static final String serializeStringSet(Set<String> set) throws InvalidSetEntryException {
        StringBuilder bldr = new StringBuilder();
        // A null or empty set serializes to "", which deserializeStringSet reads back as an empty
        // set.
        if (set != null) {
            boolean isFirst = true;
            for (String s : set) {
                if (!isFirst) {
                    bldr.append(SET_DELIMITER);
                }
                else {
                    isFirst = false;
                }

                // An element containing the delimiter would split into several on read, so it is
                // rejected. The builder may already hold part of the output, but it is thrown
                // away.
                if (s.contains(Character.toString(SET_DELIMITER)))
                    throw new InvalidSetEntryException();

                bldr.append(s);

            }
        }

        return bldr.toString();
    }

    private static final Set<String> deserializeStringSet(String str) {
        Set<String> result = new TreeSet<String>();
        // an empty string stands for an empty set
        if (str != null && str.length() > 0) {
            // String.split drops trailing empty strings, so "a," reads as {a}, and an element
            // serialized as "" after others is lost.
            for (String member : str.split(Character.toString(SET_DELIMITER))) {
                result.add(member);
            }
        }
        return result;
    }


    public static final class InvalidSetEntryException
        extends Exception {

        private static final long serialVersionUID = 7533479950185759883L;

        public InvalidSetEntryException() {
            super("Set<Seting> entry cannot contain delimiter: '" + SET_DELIMITER + "'");
        }

    }




    public interface Editor {
        public FilePref.Editor putString(String key, String value);

        public FilePref.Editor putInt(String key, int value);

        public FilePref.Editor putLong(String key, long value);

        public FilePref.Editor putFloat(String key, float value);

        public FilePref.Editor putBoolean(String key, boolean value);

        public FilePref.Editor putStringSet(String key, Set<String> set)
            throws FilePref.InvalidSetEntryException;

        public void commit();

    }

    private class EditorImpl
        implements
            Editor {

        /**
         * Changes are merged into the file only on commit. A key put twice keeps only its last
         * value.
         */
        private final Map<String, String> changes = new HashMap<String, String>();
        /**
         * Starts true so an editor that was never modified logs nothing when finalized.
         */
        private boolean committed = true;
        // to make for more obvious memory leaks of non committed items, store a new exception at
        // construction time so that the log trace will show the construction point with the log
        // warning tracing back.
        private Exception constructionPoint = null;

        public EditorImpl() {
            try {
                // Throwing and catching captures the stack trace of the editor's creation for the
                // finalize warning.
                throw new Exception();
            }
            catch (Exception ex) {
                constructionPoint = ex;
            }
        }

        @Override
        public synchronized FilePref.Editor putString(String key, String value) {
            changes.put(key, value);
            committed = false;
            return this;
        }

        @Override
        public synchronized FilePref.Editor putInt(String key, int value) {
            changes.put(key, Integer.toString(value));
            committed = false;
            return this;
        }

        /**
         * Unlike putString and putInt, this and the following setters are not synchronized.
         */
        @Override
        public FilePref.Editor putLong(String key, long value) {
            changes.put(key, Long.toString(value));
            committed = false;
            return this;
        }

        @Override
        public FilePref.Editor putFloat(String key, float value) {
            changes.put(key, Float.toString(value));
            committed = false;
            return this;
        }

        @Override
        public FilePref.Editor putBoolean(String key, boolean value) {
            changes.put(key, Boolean.toString(value));
            committed = false;

            return this;
        }

        @Override
        public FilePref.Editor putStringSet(String key, Set<String> value)
            throws InvalidSetEntryException {

            changes.put(key, serializeStringSet(value));
            committed = false;
            return this;
        }

        @Override
        public void commit() {
            // The changes map is not cleared, so committing again rewrites the same values over
            // whatever is on disk then.
            FilePref.this.save(changes);
            committed = true;
        }

        @Override
        public void finalize() {
            if (!committed) {
                Log.w(TAG, "FilePref editor constructed and edited but never committed",
                        constructionPoint);
            }
        }

    }

    /**
     * Thrown when an entry length read from an old format file is negative or larger than
     * {@link #MAX_ALLOWED_ENTRY_LENGTH_BYTES}
     */
    private static class InvalidLenException
        extends IOException {
        private static final long serialVersionUID = 701471757149844435L;
        private final int mNumAttemptedToRead;

        public InvalidLenException(int numAttemptedBytesToRead) {
            super();
            this.mNumAttemptedToRead = numAttemptedBytesToRead;
        }

        public int getNumBytesAttemptedToRead() {
            return this.mNumAttemptedToRead;
        }
    }
}
