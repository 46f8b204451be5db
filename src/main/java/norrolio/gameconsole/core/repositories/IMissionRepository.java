package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;

/**
 * The local store of missions. It hands out one shared instance per mission, so every holder
 * sees a change. Observers get an Add for a created mission and an Update, carrying the
 * mission, for every update.
 */
public interface IMissionRepository extends IObservable<ListChangedEventArgs> {
    /** @return a new, modifiable list of all missions */
    List<Mission> getAll() throws IOException;

    /** @return the mission, or null when there is none with this ID */
    Mission get(long id) throws IOException;

    /** @return the game's mission with this badge id, or null */
    Mission get(String gameId, String badgeId) throws IOException;

    /** @return the mission's icon, or null when it has none */
    byte[] getMissionIcon(long missionId) throws IOException;

    /**
     * Stores a new mission (its game and badge id pair must be new) with its icon (may be null).
     * @return the stored mission, its ID set
     */
    Mission create(Mission mission, byte[] icon) throws IOException;

    /** Writes every field of the mission, found by its ID. */
    void update(Mission mission) throws IOException;

    /**
     * Replaces the stored icon; null clears it. Fails with IOException when no mission has this
     * ID. The cached missions are left as they are and no observer is told, as icons are read only
     * on demand.
     */
    void setMissionIcon(long missionId, byte[] icon) throws IOException;
}
