package norrolio.gameconsole.core.models;

import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A game of the catalog, as stored in the local repository.
 * Two instances are equal when they carry the same repository ID, so copies read separately from
 * the repository find each other in lists and maps.
 */
public class Application {
    public enum State {
        Remote, Downloaded, Installed
    }

    private long mID;
    private String mName;
    private String mPackage;
    private String mDescription;
    private String mExternalId;
    private Uri mAPKPath;
    private State mState = State.Remote;
    private boolean mFree;
    private boolean mNew;
    // Never null: apps built by the catalog sync are stored without a last-used date.
    private Date mLastUsed = new Date(0);
    private int mSortOrder;
    // category name -> sort position of the app inside that category; never null
    private Map<String, Integer> mCategories = new HashMap<String, Integer>();
    // a thumbnail downloaded but not yet stored
    private byte[] mTransientThumbnail;
    private String mThumbnailUrl;
    private boolean mViewable;

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }

    /**
     * @return the downloaded APK's location; null or Uri.EMPTY for a market app
     */
    public Uri getAPKPath() {
        return mAPKPath;
    }

    public void setAPKPath(String apkPath) {
        // A null string stays null, which isMarketApp counts as a market app.
        mAPKPath = apkPath == null ? null : Uri.parse(apkPath);
    }

    public void setAPKPath(Uri apkPath) {
        mAPKPath = apkPath;
    }

    /**
     * A market app has no APK path of its own: the repository stores it with the placeholder
     * path and reads it back as null; an installed app's path is cleared to Uri.EMPTY.
     */
    public boolean isMarketApp() {
        // Uri.EMPTY is compared by equals, so a parsed empty path counts as well.
        return mAPKPath == null || Uri.EMPTY.equals(mAPKPath);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public boolean isFree() {
        return mFree;
    }

    public void setFree(boolean free) {
        mFree = free;
    }

    public boolean isNew() {
        return mNew;
    }

    public void setNew(boolean isNew) {
        mNew = isNew;
    }

    public Date getLastUsed() {
        return mLastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        mLastUsed = lastUsed;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * @return the app's position inside the category, or its catalog sort order when the app is
     *         not in that category
     */
    public int getSortOrder(String category) {
        Integer sort = mCategories.get(category);
        // Example: categories {"Puzzle" -> 3} and sort order 7 give 3 for "Puzzle" and 7 for any
        // other category.
        return sort == null ? mSortOrder : sort;
    }

    public Map<String, Integer> getCategories() {
        // Returns the live map; changes made through it change this app.
        return mCategories;
    }

    public void setCategories(Map<String, Integer> categories) {
        // Copied, so later changes to the caller's map do not reach this app. A null map makes the
        // HashMap constructor throw NullPointerException, which keeps the field non-null.
        mCategories = new HashMap<String, Integer>(categories);
    }

    public void setCategory(String name, int sort) {
        mCategories.put(name, sort);
    }

    public void setThumbnail(byte[] thumbnail) {
        mTransientThumbnail = thumbnail;
    }

    public byte[] getTransientThumbnail() {
        return mTransientThumbnail;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public void setViewable(boolean viewable) {
        mViewable = viewable;
    }

    /**
     * Copies every field of the source, categories and transient thumbnail included.
     */
    public void CopyFrom(Application source) {
        mID = source.mID;
        mName = source.mName;
        mPackage = source.mPackage;
        mDescription = source.mDescription;
        mExternalId = source.mExternalId;
        // The APK Uri, last-used Date and thumbnail array are shared with the source, not copied.
        mAPKPath = source.mAPKPath;
        mState = source.mState;
        mFree = source.mFree;
        mNew = source.mNew;
        mLastUsed = source.mLastUsed;
        mSortOrder = source.mSortOrder;
        // Only the categories get their own copy, so the two apps never share that map.
        mCategories = new HashMap<String, Integer>(source.mCategories);
        mTransientThumbnail = source.mTransientThumbnail;
        mThumbnailUrl = source.mThumbnailUrl;
        mViewable = source.mViewable;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ID is compared; two apps whose ID was never set (both 0) are equal.
        return o instanceof Application && ((Application) o).mID == mID;
    }

    @Override
    public int hashCode() {
        // Folds the long ID the same way Long.hashCode does, matching equals.
        return (int) (mID ^ (mID >>> 32));
    }

    @Override
    public String toString() {
        return String.format("Application[id=%d, name=%s, package=%s, externalId=%s, state=%s]",
                mID, mName, mPackage, mExternalId, mState);
    }
}
