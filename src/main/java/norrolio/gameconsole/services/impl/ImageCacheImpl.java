/*
 * Keeps decoded bitmaps in an in-memory map keyed by type and key, and decodes raw image bytes
 * into bitmaps either on the calling thread or in a background task. Reads and writes of the map
 * go through a fair read-write lock, so concurrent lookups proceed together while put and clear
 * are exclusive. decodeSync measures the image first and, when native heap looks short, frees
 * SQLite memory and then empties this cache before decoding; decodeAsync runs the same decode off
 * the main thread and reports back on it.
 */
package norrolio.gameconsole.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.services.ImageCache;

public class ImageCacheImpl implements ImageCache {

	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Fair mode hands the lock to waiting threads in roughly arrival order, so a writer is not
	 * starved by a stream of readers.
	 */
	private final ReadWriteLock mLock = new ReentrantReadWriteLock(true);

	/**
	 * Per-thread options, because decodeByteArray writes results into the options object and async
	 * decodes can run on several threads at once; each thread also reuses its own 16 KB scratch
	 * buffer.
	 */
	private final ThreadLocal<BitmapFactory.Options> mDecodeOptions = new ThreadLocal<BitmapFactory.Options>() {
		protected synchronized BitmapFactory.Options initialValue() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inTempStorage = new byte[16384];
			return options;
		}
	};

	private final ThreadLocal<BitmapFactory.Options> mSizeOptions = new ThreadLocal<BitmapFactory.Options>() {
		protected synchronized BitmapFactory.Options initialValue() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			return options;
		}
	};

	@Override
	public Bitmap decodeSync(final ImageDataProvider imageData) {
		byte[] data = null;
		try {
			data = ((imageData != null) ? imageData.getImageData() : null);
		} catch (IOException e) {
			Ln.e(e, "Can't get image data");
			return null;
		}

		if (null == data) {
			return null;
		}

		// The bounds-only pass fills outWidth and outHeight without allocating pixels. Example: a
		// 100x200 image gives 100*200*4*1.1 = 88000 bytes, a 4-bytes-per-pixel estimate with 10%
		// headroom.
		BitmapFactory.decodeByteArray(data, 0, data.length, mSizeOptions.get());
		int nativeHeapNeeded = (int) (mSizeOptions.get().outWidth
				* mSizeOptions.get().outHeight
				* 4
				* 1.1);
		
		Ln.v("About to decode a %dx%d image, with %skb of native heap", mSizeOptions.get().outWidth, mSizeOptions.get().outHeight, NumberFormat.getInstance().format(Debug.getNativeHeapFreeSize()/1024));
		
		if (Debug.getNativeHeapFreeSize() < nativeHeapNeeded) {
			Ln.v("Not enough free native heap - releasing SQLite caches... (native heap size: %skb)", NumberFormat.getInstance().format(Debug.getNativeHeapSize()/1024));
			SQLiteDatabase.releaseMemory();

			if (Debug.getNativeHeapFreeSize() < nativeHeapNeeded) {
				Ln.v("Not enough free native heap (%skb) - clearing cache", NumberFormat.getInstance().format(Debug.getNativeHeapFreeSize()/1024));
				// Emptying the cache is the last resort, used only when the SQLite release still
				// leaves too little free heap; the decode below runs whether or not enough was
				// freed.
				clear();
			}
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length,
				mDecodeOptions.get());
	}

	@Override
	public void decodeAsync(final ImageDataProvider imageData,
			final DecodeCallback callback) {

		// The task is created and executed from a main-looper post, so onPostExecute and thus the
		// callback run on the main thread whatever thread called this.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				new AsyncTask<ImageDataProvider, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(ImageDataProvider... params) {
						return decodeSync(imageData);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						callback.handleResult(result);
					};

				}.execute(imageData);
			}
		});

	}

	@Override
	public void put(String type, String key, Bitmap bitmap)
			throws IllegalStateException {

		if (bitmap == null) {
			throw new IllegalArgumentException("'bitmap' cannot be null");
		}

		String cacheKey = buildCacheKey(type, key);

		mLock.writeLock().lock();
		try {
			mCache.put(cacheKey, bitmap);
		} finally {
			mLock.writeLock().unlock();
		}
	}

	@Override
	public Bitmap get(String type, String key) {
		String cacheKey = buildCacheKey(type, key);
		mLock.readLock().lock();
		try {
			if (!mCache.containsKey(cacheKey)) {
				return null;
			}

			return mCache.get(cacheKey);
		} finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public void release(String type, String key) {
		// no-op in this cache since keep data in memory until explicitly cleared (so no need to carefully release)
	}

	@Override
	public void clear() throws IllegalStateException {
		mLock.writeLock().lock();
		try {
			mCache.clear();
		} finally {
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Example: type icon and key 42 give icon#42; null or empty parts are rejected, so put and get
	 * both throw IllegalArgumentException on them.
	 */
	private final static String buildCacheKey(String type, String key) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("'type' argument is null or empty");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("'key' argument is null or empty");
		}
		
		return AndroidUtils.usFormat("%s#%s", type, key);
	}
	
}
