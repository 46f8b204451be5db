/*
 * An award-mailslot message for a rank change, carrying the new coin bonus and the mission that
 * caused it. init registers the class with MailslotService. The four fields map to JSON keys of
 * the same names. LevelUpDialogControllerImpl reads ToLevel and NewBonusPercent from it.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player reached a higher level (ranks).
 */
public class LevelUpMessage extends MailslotMessage {
    public int FromLevel;
    /**
     * A rank number, which the dialog matches against ExperienceLevel.getRank().
     */
    public int ToLevel;
    public int NewBonusPercent;
    public long MissionIdThatTriggeredLevelUp;

    public LevelUpMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(LevelUpMessage.class);
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        json.put("FromLevel", FromLevel);
        json.put("ToLevel", ToLevel);
        json.put("NewBonusPercent", NewBonusPercent);
        json.put("MissionIdThatTriggeredLevelUp", MissionIdThatTriggeredLevelUp);
    }

    @Override
    protected void readFrom(JSONObject json) throws JSONException {
        // getInt and getLong throw JSONException when a key is missing or not numeric, so a
        // message lacking any of the four fields fails to read instead of defaulting to 0.
        FromLevel = json.getInt("FromLevel");
        ToLevel = json.getInt("ToLevel");
        NewBonusPercent = json.getInt("NewBonusPercent");
        MissionIdThatTriggeredLevelUp = json.getLong("MissionIdThatTriggeredLevelUp");
    }
}
