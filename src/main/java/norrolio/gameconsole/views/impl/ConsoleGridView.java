/*
 * A GridView bound to one CatalogController at a time. setController wires up the adapter and the
 * observer, and release undoes both. The adapter keeps no list of its own and reads the count and
 * the items live from the controller. Change notifications are posted to the main looper before
 * the adapter is refreshed. Thumbnails are looked up first in the ImageCache, keyed by app ID. On
 * a miss they are decoded in the background and stored there, so later getView calls for that app
 * hit the cache.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.io.IOException;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

/**
 * The catalog grid: one GameCatalogView tile per application the controller presents. It follows
 * the controller's list changes, loads the thumbnails in the background and hands a tap on a tile
 * to the controller.
 */
public class ConsoleGridView extends GridView implements IObserver<ListChangedEventArgs> {
    /**
     * Cache namespace for the catalog thumbnails; within it the key is the app's ID as a decimal
     * string.
     */
    private static final String THUMBNAILS_TYPE = "catalog_thumbnails";

    /**
     * Moves adapter refreshes onto the main thread, whatever thread the controller notifies on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CatalogController mController;
    private CatalogAdapter mAdapter;
    private ImageCache mImageCache;

    public ConsoleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(CatalogController controller) {
        // Unhooks any earlier controller first, so rebinding never leaves two controllers feeding
        // this grid.
        release();
        mController = controller;
        mImageCache = MoDi.getInjector(getContext().getApplicationContext()).getInstance(ImageCache.class);
        mAdapter = new CatalogAdapter();
        setAdapter(mAdapter);
        // Registered last, so a change reported from here on finds the adapter already set.
        mController.registerObserver(this);
    }

    /**
     * Stops following the controller; the grid shows nothing afterwards.
     */
    public void release() {
        if (mController != null) {
            mController.unregisterObserver(this);
            mController = null;
        }
        mAdapter = null;
        // With no adapter the grid draws no tiles, and refreshAdapter does nothing until
        // setController runs again.
        setAdapter(null);
    }

    public void refreshAdapter() {
        // Does nothing when no adapter is bound, which is the case before setController and after
        // release.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChanged(IObservable<ListChangedEventArgs> sender, ListChangedEventArgs eventArgs) {
        // Posted rather than run at once, so the refresh happens on the main looper; each change
        // posts its own refresh.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        });
    }

    private final OnClickListener mTileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppPresentation app = ((GameCatalogView) v).getApp();
            // A tap is ignored after release or on a tile that has no app yet.
            if (mController == null || app == null)
                return;
            try {
                mController.appActivated(app);
            } catch (IOException e) {
                // A failed activation is only logged with the package name; the tap then has no
                // other effect.
                Ln.e(e, "Can't activate %s", app.getPackageName());
            }
        }
    };

    private class CatalogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero after release, so the grid shows nothing.
            return mController == null ? 0 : mController.count();
        }

        @Override
        public Object getItem(int position) {
            return mController == null ? null : mController.getApp(position);
        }

        @Override
        public long getItemId(int position) {
            AppPresentation app = (AppPresentation) getItem(position);
            // Item IDs come from the app's ID, with the position as the fallback when the
            // controller has no app there.
            return app == null ? position : app.getID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled tile; otherwise builds one wired to the controller and the shared
            // click listener.
            final GameCatalogView tile = (convertView instanceof GameCatalogView)
                    ? (GameCatalogView) convertView
                    : new GameCatalogView(getContext(), mController, mTileClickListener);
            final AppPresentation app = mController.getApp(position);
            if (app == null)
                return tile;

            final String key = Long.toString(app.getID());
            Bitmap thumbnail = mImageCache.get(THUMBNAILS_TYPE, key);
            // Cache hit: the thumbnail is shown at once with no fade, since there is nothing to
            // wait for.
            if (thumbnail != null) {
                tile.setThumbnail(thumbnail);
                tile.setFadeIn(false);
                tile.setApp(app);
                return tile;
            }

            // The tile shows its loading face until the thumbnail is decoded; by then the tile may
            // have been recycled for another app.
            tile.setThumbnail(null);
            tile.setFadeIn(true);
            tile.setApp(app);
            // Captured, so the background load uses the controller this tile was bound with even
            // if mController changes meanwhile.
            final CatalogController controller = mController;
            mImageCache.decodeAsync(new ImageCache.ImageDataProvider() {
                @Override
                public byte[] getImageData() throws IOException {
                    return controller.getAppThumbnail(app);
                }
            }, new ImageCache.DecodeCallback() {
                @Override
                public void handleResult(Bitmap bitmap) {
                    // A failed decode gives null. Nothing is cached and the tile keeps its loading
                    // face, so the next getView for this app tries again.
                    if (bitmap == null)
                        return;
                    // Cached even when the tile has moved on, so the app's next getView finds it.
                    mImageCache.put(THUMBNAILS_TYPE, key, bitmap);
                    // Example: the tile was bound to app 7, got scrolled off and was rebound to
                    // app 12. When app 7's bitmap arrives, it is only cached and never drawn on
                    // app 12's tile.
                    if (tile.getApp() == app) {
                        tile.setThumbnail(bitmap);
                        tile.setApp(app);
                    }
                }
            });
            return tile;
        }
    }
}
