package norrolio.gameconsole.services;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * In-memory bitmap cache keyed by (type, key), with synchronous and asynchronous decoding.
 */
public interface ImageCache {

    /** Supplies the encoded image bytes to decode. */
    interface ImageDataProvider {
        byte[] getImageData() throws IOException;
    }

    /** Receives the bitmap decoded by decodeAsync (null on failure), on the main thread. */
    interface DecodeCallback {
        void handleResult(Bitmap bitmap);
    }

    /**
     * Blocks the calling thread while decoding, and declares no IOException, unlike
     * ImageDataProvider.getImageData.
     */
    Bitmap decodeSync(ImageDataProvider imageData);

    void decodeAsync(ImageDataProvider imageData, DecodeCallback callback);

    void put(String type, String key, Bitmap bitmap) throws IllegalStateException;

    /** @return the cached bitmap, or null */
    Bitmap get(String type, String key);

    /**
     * Drops one entry, so a later get for the same type and key returns null.
     */
    void release(String type, String key);

    void clear() throws IllegalStateException;
}
