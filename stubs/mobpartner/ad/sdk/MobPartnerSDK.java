// Stand-in for the MobPartner ad SDK (mobpartner.ad.sdk.MobPartnerSDK): the ad campaign id.
// No registry serves it. It only keeps the campaign id it is given.
package mobpartner.ad.sdk;

public class MobPartnerSDK {

    private static volatile String sCampaignId;

    public static void setmCampainID(String campaignId) {
        sCampaignId = campaignId;
    }

    public static String getmCampainID() {
        return sCampaignId;
    }
}
