/*
 * Stores missions in the Missions table and keeps an in-memory map from ID to one Mission object
 * per row. getMissions fills the map on first access, and create and update keep it in step. Map
 * access runs under the object's lock, and observer events go out after the lock is released.
 * Icons bypass the map and are read and written straight in the table. Every SQLiteException is
 * wrapped in an IOException, and cursors and sessions are closed through the close helper.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * Missions in the console database. The missions are read once and then kept in memory, one
 * instance per mission: every read returns that instance, and an update of another copy is
 * copied onto it, so caches holding missions (AwardsManagerImpl's badge sets) never go stale.
 * Icons stay in the database and are read on demand.
 */
public class MissionRepositoryImpl implements IMissionRepository {
    static final String MISSIONS_TABLE = "Missions";
    static final String ID_COL = "_id";
    static final String GAME_ID_COL = "game_id";
    static final String BADGE_ID_COL = "badge_id";
    static final String TITLE_COL = "title";
    static final String BEFORE_DESC_COL = "before_desc";
    static final String AFTER_DESC_COL = "after_desc";
    static final String XP_COL = "xp";
    static final String COINS_COL = "coins";
    static final String SORT_ORDER_COL = "sort_order";
    static final String CREATION_DATE_COL = "creation_date";
    static final String COMPLETED_COL = "completed";
    static final String DEPRECATED_COL = "deprecated";
    static final String ICON_COL = "icon";

    /**
     * Projection for loading the map: every column but the icon, so a full load reads no blobs.
     */
    private static final String[] ALL_BUT_ICON = new String[] { ID_COL, GAME_ID_COL, BADGE_ID_COL, TITLE_COL,
        BEFORE_DESC_COL, AFTER_DESC_COL, XP_COL, COINS_COL, SORT_ORDER_COL, CREATION_DATE_COL, COMPLETED_COL,
        DEPRECATED_COL };

    private final IConsoleStorageProvider mStorageProvider;
    private final BaseObservable<ListChangedEventArgs> mObservable;
    // ID -> the shared instance; null until first loaded
    private Map<Long, Mission> mMissions;

    @Inject
    public MissionRepositoryImpl(IConsoleStorageProvider storageProvider) {
        mStorageProvider = storageProvider;
        mObservable = new BaseObservable<ListChangedEventArgs>(this);
    }

    @Override
    public synchronized List<Mission> getAll() throws IOException {
        // A copy of the values, so callers may change the list without touching the map. Its
        // elements are the shared instances, in the map's order: sort order at load, then later
        // additions.
        return new ArrayList<Mission>(getMissions().values());
    }

    @Override
    public synchronized Mission get(long id) throws IOException {
        // Null for an unknown ID; no query runs once the map is loaded.
        return getMissions().get(id);
    }

    @Override
    public synchronized Mission get(String gameId, String badgeId) throws IOException {
        // Linear scan over the cached missions that returns the first match. The table's UNIQUE
        // pair allows at most one.
        for (Mission m : getMissions().values()) {
            if (m.getGameId().equals(gameId) && m.getBadgeId().equals(badgeId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Not synchronized, because icons live only in the table and this never touches the map.
     */
    @Override
    public byte[] getMissionIcon(long missionId) throws IOException {
        IDatabaseSession session = null;
        Cursor c = null;
        try {
            session = mStorageProvider.getReadableSession();
            c = session.getDatabase().query(MISSIONS_TABLE, new String[] { ICON_COL }, ID_COL + " = ?",
                    new String[] { Long.toString(missionId) }, null, null, null);
            // A missing row and a NULL icon both give null.
            return c.moveToFirst() ? c.getBlob(0) : null;
        } catch (SQLiteException ex) {
            throw new IOException("Cannot read the icon of mission " + missionId + " " + AndroidUtils.exceptionToString(ex));
        } finally {
            close(c, session);
        }
    }

    @Override
    public Mission create(Mission mission, byte[] icon) throws IOException {
        synchronized (this) {
            // The map is loaded before the insert, so the put below lands in it and the caller's
            // object becomes the shared instance for the new ID.
            Map<Long, Mission> missions = getMissions();
            IDatabaseSession session = null;
            try {
                session = mStorageProvider.getWritableSession();
                ContentValues values = getContentValues(mission);
                // The icon is written only here and in setMissionIcon; getContentValues leaves it
                // out.
                values.put(ICON_COL, icon);
                long id = session.getDatabase().insert(MISSIONS_TABLE, null, values);
                // insert reports failure as -1 instead of throwing; a duplicate game and badge
                // pair is one such failure.
                if (id == -1) {
                    throw new IOException("Cannot create mission " + mission + " (insert returned -1)");
                }
                // The ID is set only after a successful insert, so a failed create leaves the
                // mission without an ID and out of the map.
                mission.setID(id);
                missions.put(id, mission);
            } catch (SQLiteException ex) {
                throw new IOException("Cannot create mission " + mission + " " + AndroidUtils.exceptionToString(ex));
            } finally {
                close(null, session);
            }
        }
        Ln.d("Created mission %s", mission);
        // Sent after the lock is released, with -1 as the position, so observers run without the
        // repository's lock held.
        mObservable.notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Add, -1, mission));
        return mission;
    }

    @Override
    public void update(Mission mission) throws IOException {
        Mission shared;
        synchronized (this) {
            Map<Long, Mission> missions = getMissions();
            IDatabaseSession session = null;
            try {
                session = mStorageProvider.getWritableSession();
                // Overwrites every column except the ID and icon, so the passed mission must be
                // complete; the stored icon stays.
                int rows = session.getDatabase().update(MISSIONS_TABLE, getContentValues(mission), ID_COL + " = ?",
                        new String[] { Long.toString(mission.getID()) });
                // Zero rows means no mission has this ID. The check also keeps the map from
                // gaining an entry for a row that does not exist.
                if (rows != 1) {
                    throw new IOException("Cannot update mission " + mission + " (rows affected: " + rows + ")");
                }
            } catch (SQLiteException ex) {
                throw new IOException("Cannot update mission " + mission + " " + AndroidUtils.exceptionToString(ex));
            } finally {
                close(null, session);
            }
            // Keeps one instance per ID. An ID missing from the map adopts the caller's object. A
            // different object has its fields copied onto the shared one, and the shared object
            // itself needs nothing.
            shared = missions.get(mission.getID());
            if (shared == null) {
                shared = mission;
                missions.put(mission.getID(), mission);
            } else if (shared != mission) {
                shared.copyFrom(mission);
            }
        }
        // Observers get the shared instance, which may differ from the argument, so they see what
        // every other holder sees.
        mObservable.notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Update, -1, shared));
    }

    /**
     * Not synchronized and sends no event, because only the icon column changes and the map never
     * holds it.
     */
    @Override
    public void setMissionIcon(long missionId, byte[] icon) throws IOException {
        IDatabaseSession session = null;
        try {
            session = mStorageProvider.getWritableSession();
            ContentValues values = new ContentValues();
            values.put(ICON_COL, icon);
            int rows = session.getDatabase().update(MISSIONS_TABLE, values, ID_COL + " = ?",
                    new String[] { Long.toString(missionId) });
            if (rows != 1) {
                throw new IOException("Cannot store the icon of mission " + missionId + " (rows affected: " + rows + ")");
            }
        } catch (SQLiteException ex) {
            throw new IOException("Cannot store the icon of mission " + missionId + " " + AndroidUtils.exceptionToString(ex));
        } finally {
            close(null, session);
        }
    }

    @Override
    public void registerObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.unregisterObserver(observer);
    }

    // callers hold the lock
    private Map<Long, Mission> getMissions() throws IOException {
        // Loaded once; after that, reads come only from the map, so rows changed in the table by
        // any other path are not seen.
        if (mMissions == null) {
            // LinkedHashMap keeps the query's ascending sort_order, and IDs added later go to the
            // end.
            Map<Long, Mission> missions = new LinkedHashMap<Long, Mission>();
            IDatabaseSession session = null;
            Cursor c = null;
            try {
                session = mStorageProvider.getReadableSession();
                c = session.getDatabase().query(MISSIONS_TABLE, ALL_BUT_ICON, null, null, null, null,
                        SORT_ORDER_COL + " ASC");
                while (c.moveToNext()) {
                    Mission m = getMissionFromCursor(c);
                    missions.put(m.getID(), m);
                }
            } catch (SQLiteException ex) {
                throw new IOException("Cannot read the missions " + AndroidUtils.exceptionToString(ex));
            } finally {
                close(c, session);
            }
            Ln.d("Loaded %d missions", missions.size());
            // Assigned only after the whole read worked, so a failed load leaves the field null
            // and the next call tries again.
            mMissions = missions;
        }
        return mMissions;
    }

    private static Mission getMissionFromCursor(Cursor c) {
        Mission m = new Mission();
        // Columns are found by name, so the order of ALL_BUT_ICON does not matter here; a missing
        // column throws IllegalArgumentException.
        m.setID(c.getLong(c.getColumnIndexOrThrow(ID_COL)));
        m.setGameId(c.getString(c.getColumnIndexOrThrow(GAME_ID_COL)));
        m.setBadgeId(c.getString(c.getColumnIndexOrThrow(BADGE_ID_COL)));
        m.setTitle(c.getString(c.getColumnIndexOrThrow(TITLE_COL)));
        m.setBeforeDesc(c.getString(c.getColumnIndexOrThrow(BEFORE_DESC_COL)));
        m.setAfterDesc(c.getString(c.getColumnIndexOrThrow(AFTER_DESC_COL)));
        m.setXp(c.getInt(c.getColumnIndexOrThrow(XP_COL)));
        m.setCoins(c.getInt(c.getColumnIndexOrThrow(COINS_COL)));
        m.setSortOrder(c.getInt(c.getColumnIndexOrThrow(SORT_ORDER_COL)));
        // Stored as milliseconds since the epoch, as getContentValues writes it; the column
        // default 0 gives the epoch itself.
        m.setCreationDate(new Date(c.getLong(c.getColumnIndexOrThrow(CREATION_DATE_COL))));
        m.setCompleted(c.getInt(c.getColumnIndexOrThrow(COMPLETED_COL)) != 0);
        m.setDeprecated(c.getInt(c.getColumnIndexOrThrow(DEPRECATED_COL)) != 0);
        return m;
    }

    private static ContentValues getContentValues(Mission m) {
        ContentValues values = new ContentValues();
        values.put(GAME_ID_COL, m.getGameId());
        values.put(BADGE_ID_COL, m.getBadgeId());
        values.put(TITLE_COL, m.getTitle());
        values.put(BEFORE_DESC_COL, m.getBeforeDesc());
        values.put(AFTER_DESC_COL, m.getAfterDesc());
        values.put(XP_COL, m.getXp());
        values.put(COINS_COL, m.getCoins());
        values.put(SORT_ORDER_COL, m.getSortOrder());
        // Requires a creation date; a null one makes getTime throw NullPointerException.
        values.put(CREATION_DATE_COL, m.getCreationDate().getTime());
        values.put(COMPLETED_COL, m.isCompleted() ? 1 : 0);
        values.put(DEPRECATED_COL, m.isDeprecated() ? 1 : 0);
        return values;
    }

    private static void close(Cursor c, IDatabaseSession session) {
        // The nested finally closes the session even when closing the cursor throws.
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
