package norrolio.common.components.mailslot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message kept in a mailslot until it is read. A message type names its mailslot and category,
 * writes its fields into its stored form and reads them back. Each type registers itself with
 * MailslotService.registerMessageType (so the mailslot can rebuild it) and needs a public no-arg
 * constructor.
 */
public abstract class MailslotMessage {
    private final String mMailslot;
    private final String mCategory;

    /**
     * Fixed at construction, so a subclass's no-arg constructor must pass them; the mailslot
     * rebuilds messages through it.
     */
    protected MailslotMessage(String mailslot, String category) {
        mMailslot = mailslot;
        mCategory = category;
    }

    public String getMailslot() {
        return mMailslot;
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * Writes only this type's fields; the mailslot stores the type and category beside them.
     */
    protected abstract void writeTo(JSONObject json) throws JSONException;

    /**
     * Reads, on a fresh instance, the object that writeTo filled.
     */
    protected abstract void readFrom(JSONObject json) throws JSONException;
}
