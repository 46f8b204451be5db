/*
 * Reads text and bytes from the app's bundled assets, and reads or writes files under the device's
 * external storage root. Asset reads open a stream from the Context's asset manager and close it
 * in a finally block whenever one was opened. External reads and writes resolve a relative path
 * through getExternalFile, which returns null when there is no SD card or no storage directory.
 * The open helpers turn that null into an IOException. The String variants wrap the binary ones
 * and convert using the platform default charset.
 */
package norrolio.gameconsole.common;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;
import norrolio.common.utils.StreamUtils;

public class ResourceHelper implements IResourceHelper {

	/**
	 * Supplied at construction and used only to reach the asset manager.
	 */
	private Context mContext;
	
	@Inject
	public ResourceHelper(Context context) {
		mContext = context;
	}
	
	@Override
	public String readAsset(String assetName) throws FileNotFoundException {
		return readLocalAsset(assetName);
	}
	
	/**
	 * A missing asset is logged and rethrown, but any other IOException is only logged and leaves
	 * text as "", so callers cannot tell a failed read from an empty asset.
	 */
	private String readLocalAsset(String assetName) throws FileNotFoundException 	{
		String text = "";
		InputStream is  = null;
		try			{
			is = mContext.getAssets().open(assetName);
			text = StreamUtils.readToEnd(is);
		}
		catch (FileNotFoundException ex) {
			if (L.isEnabled()) {
				L.w("asset file: %s was not found", assetName);
			}
			throw ex;
		}  catch (IOException e) {
			Ln.e(e, "readLocalAsset() unable to open %s", assetName);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					if (Ln.isVerboseEnabled()) {
						Ln.v(e2,"readLocalAsset() unable to close %s",assetName);
					}
				}
			}
		}
		return text;
	}
	
	/**
	 * Never throws: a missing file or a read error is logged and the method returns null.
	 */
	@Override
	public byte[] readImageFromAssets(String fileName) {
		if (Ln.isDebugEnabled()) {
			Ln.d("Retrieving image from: %s", fileName);
		}
		
		byte[] imageBytes = null;
		InputStream is = null;
		try {
			is = mContext.getAssets().open(fileName);
			imageBytes = StreamUtils.readAllBytes(is);
		} catch (FileNotFoundException e) {
			L.e(e,"readImageFromAssets() failed file not found: %s",fileName);
		} catch (IOException e) {
			L.e(e,"readImageFromAssets() failed reading %s",fileName);
		} finally {
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e2) {
					if (Ln.isVerboseEnabled()) {
						Ln.v(e2,"readImageFromAssets() unable to close %s",fileName);
					}
				}
			}
		}
		return imageBytes;
	}

	@Override
	public String readExternalFile(String relativeFilePath) {
		byte[] bytes = readExternalFileBinary(relativeFilePath);
		// A null result from the binary read passes through as null rather than an empty string.
		return bytes == null ? null : new String(bytes);
	}

	@Override
	public byte[] readExternalFileBinary(String relativeFilePath) {
		byte[] buffer = null;
		File f = getExternalFile(relativeFilePath, false);
		if (L.isEnabled()) {
			if (f==null) {
				L.d("readExternalFileBinary() failed %s cannot be opened!",relativeFilePath);
			} else if (!f.exists()) {
				L.d("readExternalFileBinary() failed %s does not exist!",relativeFilePath);
			}
		}
		// Reading happens only when the path resolved and the file exists; otherwise buffer stays
		// null.
		if (f != null && f.exists()) {
			FileInputStream fis = null;
			try {
				fis = openExternalFileInputStream(relativeFilePath);
				if (fis != null) {
					if (L.isEnabled()) L.d("readExternalFileBinary() reading %s (size: %dbytes)",relativeFilePath,f.length());			
					// The buffer is sized once from f.length(); readFully throws EOFException,
					// caught below as an IOException, if the file turns out shorter than that.
					buffer = new byte[(int)f.length()];
					new DataInputStream(fis).readFully(buffer,0,buffer.length);
				} else {
					if (L.isEnabled()) L.d("readExternalFileBinary() file input stream is null when reading %s",relativeFilePath);
				}
			} catch (IOException e) {
				L.e(e, "readExternalFileBinary(%s) failed", relativeFilePath);
				// Discards a partly filled buffer so a failed read always yields null.
				buffer = null;
			} finally {
				if (fis!=null) {
					try {
						fis.close();
					} catch (IOException e) {
						if (Ln.isVerboseEnabled()) {
							Ln.v(e, "readExternalFileBinary(%s) unable to close.", relativeFilePath);
						}
					}
				}
			}
		}
		return buffer;
	}
	
	@Override
	public boolean writeExternalFile(String relativeFilePath, String data) {
		// Encodes with the platform default charset, matching the decoding in readExternalFile.
		return writeExternalFileBinary(relativeFilePath, data.getBytes());
	}
	
	@Override
	public boolean writeExternalFileBinary(String relativeFilePath, byte[] data) {
		// Storage being unavailable surfaces as an IOException from the open helper, turning
		// success to false; a null path throws NullPointerException, which is not caught here.
		boolean success = true;
		FileOutputStream fos = null;
		try {
			fos = openExternalFileOutputStream(relativeFilePath);
			if (fos != null) {
				fos.write(data);
			}
		} catch (IOException e) {
			Ln.e(e, "writeExternalFile(%s) failed", relativeFilePath);
			success = false;
		} finally {
			if (fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					if (Ln.isVerboseEnabled()) {
						Ln.v(e, "writeExternalFile(%s) unable to close.", relativeFilePath);
					}
				}
			}
		}
		return success;
	}

	
	private FileInputStream openExternalFileInputStream(
			String relativeFilePath) throws IOException, NullPointerException {
		if (relativeFilePath==null) {
			throw new NullPointerException("relativeFilePath must not be null!");
		}
		// Passes false because reading must not create directories.
		File f = getExternalFile(relativeFilePath, false);
		if (f == null) {
			throw new IOException("External storage is unavailable, unable to read "+relativeFilePath);
		}
		return new FileInputStream(f);
	}
	
	private FileOutputStream openExternalFileOutputStream(String relativeFilePath) throws IOException, NullPointerException {	
		if (relativeFilePath==null) {
			throw new NullPointerException("relativeFilePath must not be null!");
		}
		// Parent directories are created first so that FileOutputStream does not fail on a missing
		// folder.
		File f = getExternalFile(relativeFilePath, true);
		if (f == null) {
			throw new IOException("External storage is unavailable, unable to get external File "+relativeFilePath);
		}
		return new FileOutputStream(f);
	}
	
	/**
	 * Joins the relative path onto the external storage root, inserting a separator only when the
	 * path lacks a leading one. For example, with root /mnt/sdcard, both saves/a.dat and
	 * /saves/a.dat resolve to /mnt/sdcard/saves/a.dat.
	 */
	private File getExternalFile(String relativeFilePath, boolean createMissingSubDirs) {
		if (AndroidUtils.hasSdCard()) {
			final String DIR_SEPARATOR = System.getProperty("file.separator");
			File storageDir = Environment.getExternalStorageDirectory();
			if (storageDir != null) {
				
				// check if need to make a sub-dir only version
				if (createMissingSubDirs && relativeFilePath.indexOf(DIR_SEPARATOR) != -1) {
					// Keeps everything before the last separator. For example, saves/x/a.dat gives
					// root + /saves/x.
					String dirsOnly = storageDir.getAbsolutePath()+relativeFilePath.substring(0,relativeFilePath.lastIndexOf(DIR_SEPARATOR));
					if (!relativeFilePath.startsWith(DIR_SEPARATOR)) {
						dirsOnly = storageDir.getAbsolutePath()+DIR_SEPARATOR+relativeFilePath.substring(0,relativeFilePath.lastIndexOf(DIR_SEPARATOR));
					}
					
					File dirsOnlyFile = new File(dirsOnly);
					// mkdirs also returns false when the directories already exist, so exists() is
					// checked to tell that case apart from a real failure.
					if (!dirsOnlyFile.mkdirs() && !dirsOnlyFile.exists() && Ln.isDebugEnabled()) {
						Ln.d("getExternalFile(%s) Failed to creates dirs %s",relativeFilePath,dirsOnly);
					}
					// A failure is only logged and the File is still returned, so opening it for
					// writing later fails with an IOException.
					if (!dirsOnlyFile.exists()) {
						Ln.e("getExternalFile(%s) Failed to creates dirs %s",relativeFilePath,dirsOnly);
					}
				}
				
				String extPath = storageDir.getAbsolutePath()+relativeFilePath;
				if (!relativeFilePath.startsWith(DIR_SEPARATOR)) {
					extPath = storageDir.getAbsolutePath()+DIR_SEPARATOR+relativeFilePath;
				}
				return new File(extPath);
			} else {
				Ln.e("getExternalFile() failure, Environment.getExternalStorageDirectory() returned null!");
			}
		} 
		// Returns null when there is no SD card or the storage directory is null; callers treat
		// this as storage being unavailable.
		return null;
	}

}
