/*
 * One mission is created, then a copy of it is made, changed and passed to update, and the test
 * checks which object the observer and the queries hand back. A second repository on the same
 * storage reads from the database, which shows the change was saved and not only held in memory.
 */
package norrolio.gameconsole.core.repositories.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A mission update, made on a copy from a separate read, reaches the observers and every holder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MissionRepositoryImplTest {

    @Test
    public void anUpdateReachesItsObserversAndIsStored() throws Exception {
        ConsoleStorageProvider storage = new ConsoleStorageProvider(RuntimeEnvironment.getApplication());
        MissionRepositoryImpl repo = new MissionRepositoryImpl(storage);
        Mission mission = new Mission();
        mission.setGameId("bighut_candy_maze");
        mission.setBadgeId("candy_maze_first_level");
        mission.setXp(50);
        // The returned mission has the ID assigned on create, and the icon bytes are stored with
        // it.
        Mission held = repo.create(mission, new byte[] { 7 });

        final List<ListChangedEventArgs> events = new ArrayList<ListChangedEventArgs>();
        repo.registerObserver(new IObserver<ListChangedEventArgs>() {
            @Override
            public void onChanged(IObservable<ListChangedEventArgs> sender, ListChangedEventArgs args) {
                events.add(args);
            }
        });
        // The update gets a separate object, not the one the repository returned.
        Mission copy = new Mission();
        copy.copyFrom(held);
        copy.setCompleted(true);
        repo.update(copy);

        assertEquals(1, events.size());
        assertEquals(ListChangedEventArgs.Action.Update, events.get(0).getAction());
        Mission notified = (Mission) events.get(0).getFirstAffected();
        // The event carries the object the repository already holds, not the copy, and that object
        // now has the copy's completed flag.
        assertSame(held, notified);
        assertTrue(notified.isCompleted());
        // A lookup by game and badge returns that same held instance.
        assertSame(held, repo.get("bighut_candy_maze", "candy_maze_first_level"));

        // A fresh repository has no held objects, so this reads the saved row: completed is kept
        // and the XP is unchanged.
        Mission reread = new MissionRepositoryImpl(storage).get(held.getID());
        assertTrue(reread.isCompleted());
        assertEquals(50, reread.getXp());
        assertArrayEquals(new byte[] { 7 }, repo.getMissionIcon(held.getID()));
    }
}
