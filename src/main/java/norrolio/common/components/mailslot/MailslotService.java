package norrolio.common.components.mailslot;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent message queues ("mailslots"), one per name, kept in a file preference so that queued
 * messages survive a restart. A mailslot must be created before messages can be queued in it.
 * Reading is done with dequeueAll, which takes every message of a category out of the queue and
 * hands them over, in queue order, through a ResultReceiver on the mailslot's own thread;
 * extractBundledMessagesList turns that answer back into messages.
 */
public class MailslotService {
    public static final int RESULT_OK = 0;

    private static final String PREF_NAME = "norrolio.mailslots";
    private static final String BUNDLE_MESSAGES_KEY = "norrolio.common.components.mailslot.MESSAGES";

    private static final String TYPE_KEY = "type";
    private static final String CATEGORY_KEY = "category";
    private static final String DATA_KEY = "data";

    /**
     * Static, so it is shared by every service. Keyed by the class name that enqueue stores with
     * each record.
     */
    private static final Map<String, Class<? extends MailslotMessage>> sMessageTypes =
            new ConcurrentHashMap<String, Class<? extends MailslotMessage>>();

    private final FilePref mPrefs;
    /**
     * One thread, so dequeueAll requests run one at a time in the order they were made.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Inject
    public MailslotService(Context context) {
        mPrefs = new FilePref(context, PREF_NAME);
    }

    /**
     * Lets the mailslot rebuild messages of this type from their stored form. Messages of a type
     * that was not registered are dropped when read.
     */
    public static void registerMessageType(Class<? extends MailslotMessage> type) {
        // Registering a type again replaces the earlier entry under the same name.
        sMessageTypes.put(type.getName(), type);
    }

    /** Creates an empty mailslot; an existing one is kept with its messages. */
    public synchronized void createMailslot(String mailslot) {
        // No stored value means no mailslot; "[]" means an existing, empty one.
        if (mPrefs.getString(mailslot, null) == null) {
            mPrefs.edit().putString(mailslot, new JSONArray().toString()).commit();
            Ln.d("Mailslot %s created", mailslot);
        }
    }

    /** Appends the message to its mailslot; it is dropped when the mailslot does not exist. */
    public synchronized void enqueue(MailslotMessage msg) {
        final String mailslot = msg.getMailslot();
        // The method is synchronized, so the read, append and write of the queue cannot interleave
        // with another enqueue or takeAll.
        final String stored = mPrefs.getString(mailslot, null);
        if (stored == null) {
            Ln.w("Mailslot %s does not exist, %s dropped", mailslot, msg.getClass().getSimpleName());
            return;
        }
        try {
            JSONObject data = new JSONObject();
            msg.writeTo(data);
            JSONObject record = new JSONObject();
            // Stored record: {"type":"<class name>","category":"<category>","data":{<fields from
            // writeTo>}}.
            record.put(TYPE_KEY, msg.getClass().getName());
            record.put(CATEGORY_KEY, msg.getCategory());
            record.put(DATA_KEY, data);

            JSONArray queue = new JSONArray(stored);
            queue.put(record);
            // The whole queue is rewritten for every message.
            mPrefs.edit().putString(mailslot, queue.toString()).commit();
        } catch (JSONException e) {
            // Nothing is written on error, so the stored queue stays as it was.
            Ln.e(e, "Can't queue %s in mailslot %s", msg.getClass().getSimpleName(), mailslot);
        }
    }

    /**
     * Takes every message of the category out of the mailslot and sends them to the receiver
     * (result code RESULT_OK) from the mailslot's thread; read them with extractBundledMessagesList.
     * A missing mailslot answers with no messages.
     */
    public void dequeueAll(final String mailslot, final String category, final ResultReceiver receiver) {
        // The caller does not block; the answer always comes through the receiver, even when it is
        // empty.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                // The messages leave as strings because a Bundle carries them;
                // extractBundledMessagesList rebuilds them.
                result.putStringArrayList(BUNDLE_MESSAGES_KEY, takeAll(mailslot, category));
                receiver.send(RESULT_OK, result);
            }
        });
    }

    private synchronized ArrayList<String> takeAll(String mailslot, String category) {
        final ArrayList<String> taken = new ArrayList<String>();
        final String stored = mPrefs.getString(mailslot, null);
        if (stored == null) {
            Ln.w("Mailslot %s does not exist", mailslot);
            return taken;
        }
        try {
            JSONArray queue = new JSONArray(stored);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject record = queue.getJSONObject(i);
                // category must not be null. Records of other categories are kept in their order.
                if (category.equals(record.optString(CATEGORY_KEY))) {
                    taken.add(record.toString());
                } else {
                    kept.put(record);
                }
            }
            // The queue is rewritten only when something was taken.
            if (!taken.isEmpty()) {
                mPrefs.edit().putString(mailslot, kept.toString()).commit();
            }
        } catch (JSONException e) {
            // Records taken before the error are still returned; the rest of the stored queue is
            // lost.
            Ln.e(e, "Mailslot %s is unreadable, emptying it", mailslot);
            mPrefs.edit().putString(mailslot, new JSONArray().toString()).commit();
        }
        return taken;
    }

    /** @return the messages in a dequeueAll answer, in queue order (empty for no answer) */
    public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle bundle) {
        final ArrayList<MailslotMessage> messages = new ArrayList<MailslotMessage>();
        // Both a null bundle and a bundle without the key give an empty list.
        final ArrayList<String> records = bundle != null ? bundle.getStringArrayList(BUNDLE_MESSAGES_KEY) : null;
        if (records == null) {
            return messages;
        }
        for (String stored : records) {
            try {
                JSONObject record = new JSONObject(stored);
                Class<? extends MailslotMessage> type = sMessageTypes.get(record.getString(TYPE_KEY));
                if (type == null) {
                    Ln.w("Mailslot message of unregistered type %s dropped", record.getString(TYPE_KEY));
                    continue;
                }
                // Needs a no-arg constructor; a failure here is logged and only this message is
                // skipped.
                MailslotMessage msg = type.getDeclaredConstructor().newInstance();
                msg.readFrom(record.getJSONObject(DATA_KEY));
                messages.add(msg);
            } catch (Exception e) {
                Ln.e(e, "Can't rebuild mailslot message: %s", stored);
            }
        }
        return messages;
    }
}
