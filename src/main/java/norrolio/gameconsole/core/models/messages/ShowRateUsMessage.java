/*
 * Carries one level number on the award mailslot in the award category. writeTo stores it under
 * the JSON key "Level" and readFrom reads it from that same key, so the two keys must stay equal.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player reached a level that asks for a rating of the app.
 */
public class ShowRateUsMessage extends MailslotMessage {
    /**
     * The level that was reached, sent as a plain int.
     */
    public int Level;

    public ShowRateUsMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(ShowRateUsMessage.class);
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        json.put("Level", Level);
    }

    @Override
    protected void readFrom(JSONObject json) throws JSONException {
        // getInt throws JSONException when "Level" is absent or not a number.
        Level = json.getInt("Level");
    }
}
