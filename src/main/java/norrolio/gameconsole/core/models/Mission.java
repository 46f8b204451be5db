/*
 * A mutable mission record with plain getters and setters. copyFrom overwrites one instance in
 * place with another's values. equals and hashCode look at the repository ID only, so two copies
 * read separately match in lists and maps even when their other fields differ.
 */
package norrolio.gameconsole.core.models;

import java.util.Date;

/**
 * A mission (badge) of a catalog game: completing it grants XP and coins.
 * Two instances are equal when they carry the same repository ID.
 */
public class Mission {
    /**
     * The only field that equals and hashCode use, so changing any other field never moves an
     * instance in a hash map or set.
     */
    private long mID;
    // external id of the game (Application.getExternalId()) the mission belongs to
    private String mGameId;
    // the server's mission id, which the game unlocks as a badge
    private String mBadgeId;
    private String mTitle;
    // text shown before / after completion
    private String mBeforeDesc;
    private String mAfterDesc;
    private int mXp;
    /**
     * The base coin amount before the level bonus; the mission-completed dialog adds the message's
     * BonusPercent to it and rounds up.
     */
    private int mCoins;
    private int mSortOrder;
    /**
     * Starts as a zero-millisecond Date so it is not null until set; the setter accepts null,
     * though.
     */
    private Date mCreationDate = new Date(0);
    private boolean mCompleted;
    private boolean mDeprecated;

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public String getBadgeId() {
        return mBadgeId;
    }

    public void setBadgeId(String badgeId) {
        mBadgeId = badgeId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBeforeDesc() {
        return mBeforeDesc;
    }

    public void setBeforeDesc(String beforeDesc) {
        mBeforeDesc = beforeDesc;
    }

    public String getAfterDesc() {
        return mAfterDesc;
    }

    public void setAfterDesc(String afterDesc) {
        mAfterDesc = afterDesc;
    }

    public int getXp() {
        return mXp;
    }

    public void setXp(int xp) {
        mXp = xp;
    }

    public int getCoins() {
        return mCoins;
    }

    public void setCoins(int coins) {
        mCoins = coins;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    public boolean isDeprecated() {
        return mDeprecated;
    }

    public void setDeprecated(boolean deprecated) {
        mDeprecated = deprecated;
    }

    /**
     * Copies every field of the source, its ID included.
     */
    public void copyFrom(Mission source) {
        mID = source.mID;
        mGameId = source.mGameId;
        mBadgeId = source.mBadgeId;
        mTitle = source.mTitle;
        mBeforeDesc = source.mBeforeDesc;
        mAfterDesc = source.mAfterDesc;
        mXp = source.mXp;
        mCoins = source.mCoins;
        mSortOrder = source.mSortOrder;
        // The Date reference is shared, not cloned, so mutating it through one mission changes the
        // other's creation date too.
        mCreationDate = source.mCreationDate;
        mCompleted = source.mCompleted;
        mDeprecated = source.mDeprecated;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mission && ((Mission) o).mID == mID;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into an int by XOR of its high and low halves: ID 5 gives 5, and ID
        // 4294967296 (high half 1, low half 0) gives 1.
        return (int) (mID ^ (mID >>> 32));
    }

    @Override
    public String toString() {
        // Leaves out the texts, XP, coins, sort order and creation date.
        return String.format("Mission[id=%d, game=%s, badge=%s, title=%s, completed=%b, deprecated=%b]",
                mID, mGameId, mBadgeId, mTitle, mCompleted, mDeprecated);
    }
}
