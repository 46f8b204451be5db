/*
 * An award-mailslot message naming a game and one of its badges. init registers the class with
 * MailslotService. writeTo and readFrom map both fields to JSON keys of the same names.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game unlocked one of its badges.
 */
public class BadgeUnlockedMessage extends MailslotMessage {
    /** The game's external id. */
    public String Game;
    public String Badge;

    public BadgeUnlockedMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(BadgeUnlockedMessage.class);
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        json.put("Game", Game);
        json.put("Badge", Badge);
    }

    @Override
    protected void readFrom(JSONObject json) throws JSONException {
        // optString with a null fallback turns a missing key into null instead of throwing.
        // org.json's put removes the key for a null value, so a null field is left out when
        // written and reads back as null.
        Game = json.optString("Game", null);
        Badge = json.optString("Badge", null);
    }
}
