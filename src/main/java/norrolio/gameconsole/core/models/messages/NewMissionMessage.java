/*
 * Builds an empty message for the award mailslot and award category. writeTo and readFrom leave
 * the JSON object as it is, and init registers the type with MailslotService.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONObject;

/**
 * A new mission became available. It carries no data.
 */
public class NewMissionMessage extends MailslotMessage {

    /**
     * The mailslot and category are fixed, and they match the other award messages here.
     */
    public NewMissionMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(NewMissionMessage.class);
    }

    /**
     * There are no fields, so both the write and the read steps are empty.
     */
    @Override
    protected void writeTo(JSONObject json) {
    }

    @Override
    protected void readFrom(JSONObject json) {
    }
}
