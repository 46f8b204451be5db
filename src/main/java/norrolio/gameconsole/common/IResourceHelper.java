package norrolio.gameconsole.common;

import java.io.FileNotFoundException;

/**
 * Reads bundled assets, and reads and writes files relative to the external storage root.
 */
public interface IResourceHelper {

    /**
     * Declared to throw FileNotFoundException, so callers must handle a missing asset.
     */
    String readAsset(String assetName) throws FileNotFoundException;

    /** @return the asset's bytes, or null if it cannot be read */
    byte[] readImageFromAssets(String fileName);

    /** @return the file's text, or null if it does not exist or cannot be read */
    String readExternalFile(String relativeFilePath) throws FileNotFoundException;

    /**
     * The path is relative to the external storage root, as for readExternalFile.
     */
    byte[] readExternalFileBinary(String relativeFilePath);

    boolean writeExternalFile(String relativeFilePath, String data);

    boolean writeExternalFileBinary(String relativeFilePath, byte[] data);
}
