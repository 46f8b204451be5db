package norrolio.gameconsole.core.models;

/**
 * A player rank, read from the ranks asset: the XP it needs, its icon and the coin bonus it
 * grants.
 */
public class ExperienceLevel {
    private String mName;
    private int mRank;
    /**
     * Total XP needed to reach this rank; the personal bar measures progress between this value
     * and the next rank's.
     */
    private int mRequiredExperience;
    // asset path of the rank's icon
    private String mIconUri;
    private boolean mShowRateUs;
    /**
     * A whole number of percent.
     */
    private int mBonusPercent;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getRequiredExperience() {
        return mRequiredExperience;
    }

    public void setRequiredExperience(int requiredExperience) {
        mRequiredExperience = requiredExperience;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(String iconUri) {
        mIconUri = iconUri;
    }

    public boolean isShowRateUs() {
        return mShowRateUs;
    }

    public void setShowRateUs(boolean showRateUs) {
        mShowRateUs = showRateUs;
    }

    public int getBonusPercent() {
        return mBonusPercent;
    }

    public void setBonusPercent(int bonusPercent) {
        mBonusPercent = bonusPercent;
    }
}
