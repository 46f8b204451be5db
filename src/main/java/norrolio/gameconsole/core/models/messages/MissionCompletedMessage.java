/*
 * An award-mailslot message for a completed mission. init registers the class with
 * MailslotService, and the three fields map to JSON keys of the same names.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mission was completed; carries the level bonus that applied to its coins.
 */
public class MissionCompletedMessage extends MailslotMessage {
    /**
     * The mission's repository ID, which the dialog resolves through IAwardsManager.getMission.
     */
    public long MissionId;
    /**
     * A whole percent: 25 on a 10-coin mission shows ceil(12.5) = 13 coins, that is, 3 bonus
     * coins.
     */
    public int BonusPercent;
    public int CurrentLevel;

    public MissionCompletedMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(MissionCompletedMessage.class);
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        json.put("MissionId", MissionId);
        json.put("BonusPercent", BonusPercent);
        json.put("CurrentLevel", CurrentLevel);
    }

    @Override
    protected void readFrom(JSONObject json) throws JSONException {
        // Any missing or non-numeric key throws JSONException instead of reading as 0.
        MissionId = json.getLong("MissionId");
        BonusPercent = json.getInt("BonusPercent");
        CurrentLevel = json.getInt("CurrentLevel");
    }
}
