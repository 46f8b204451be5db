/*
 * Builds a payload-free message on the award mailslot in the award category. Its empty writeTo and
 * readFrom add no JSON fields. init registers the class with MailslotService.
 */
package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;

import org.json.JSONObject;

/**
 * A mission's details changed. It carries no data.
 */
public class MissionUpdatedMessage extends MailslotMessage {

    /**
     * Every instance gets the same mailslot and category as the other award messages here.
     */
    public MissionUpdatedMessage() {
        super(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
    }

    public static void init() {
        MailslotService.registerMessageType(MissionUpdatedMessage.class);
    }

    /**
     * Nothing to write: the message means something only through its type.
     */
    @Override
    protected void writeTo(JSONObject json) {
    }

    @Override
    protected void readFrom(JSONObject json) {
    }
}
