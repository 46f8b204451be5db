/*
 * Each test stores Application models through AppRepository on a ConsoleStorageProvider opened on
 * the Robolectric application, then reads them back through its queries and compares. The app
 * helper builds the models and externalIds turns the results into ID lists, so both content and
 * order are checked. observe() is called only after the setup writes, so mEvents holds just the
 * change events of the step under test.
 */
package norrolio.gameconsole.core.repositories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.impl.ConsoleStorageProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The catalog store on a real SQLite database: batch create and update, the category queries, an
 * update rolled back whole, and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppRepositoryTest {

    /**
     * The repository is an instance field, and JUnit makes a new test object for each method, so
     * each test gets its own repository.
     */
    private final AppRepository mRepo = new AppRepository(new ConsoleStorageProvider(RuntimeEnvironment.getApplication()));
    /**
     * Filled in arrival order by the observer that observe() registers; it stays empty until then.
     */
    private final List<ListChangedEventArgs.Action> mEvents = new ArrayList<ListChangedEventArgs.Action>();

    @Test
    public void batchCreateStoresAppsCategoriesAndThumbnails() throws Exception {
        // Sort order 2, with category positions Featured 1 and Puzzle 0.
        Application maze = app("bighut_candy_maze", 2, "Featured", 1, "Puzzle", 0);
        maze.setThumbnail(new byte[] { 1, 2, 3 });
        Application jelly = app("bighut_jelly_jump", 1, "Featured", 0, "Arcade", 0);
        jelly.setAPKPath("file:///sdcard/jelly_jump.apk");
        observe();

        // One stored entry is returned for each app in the batch.
        assertEquals(2, mRepo.batchCreate(Arrays.asList(maze, jelly)).size());

        // A batch of two gives two separate Add events, not one for the batch.
        assertEquals(Arrays.asList(ListChangedEventArgs.Action.Add, ListChangedEventArgs.Action.Add), mEvents);
        // Jelly (sort order 1) comes before maze (sort order 2), the reverse of the insert order,
        // so getAll is expected to follow the sort order.
        assertEquals(Arrays.asList("bighut_jelly_jump", "bighut_candy_maze"), externalIds(mRepo.getAll()));
        Application stored = mRepo.getByExternalId("bighut_candy_maze");
        assertEquals(maze.getCategories(), stored.getCategories());
        // Maze was given no APK path and reads back as a market app, while jelly, given a file
        // path, does not.
        assertTrue(stored.isMarketApp());
        assertFalse(mRepo.getByPackage("pkg.bighut_jelly_jump").isMarketApp());
        // The thumbnail went in with the batch and is read back by the ID that the create
        // assigned.
        assertArrayEquals(new byte[] { 1, 2, 3 }, mRepo.getThumbnail(stored.getID()));

        // The query's order is not relied on, hence the sort; four category entries collapse to
        // three names because both apps are in Featured.
        List<String> categories = mRepo.getCategories();
        Collections.sort(categories);
        assertEquals(Arrays.asList("Arcade", "Featured", "Puzzle"), categories);
        assertEquals(3, mRepo.getCategoriesCount());
        assertEquals(Arrays.asList("bighut_jelly_jump", "bighut_candy_maze"), externalIds(mRepo.getByCategory("Featured")));
        assertEquals(Arrays.asList("bighut_candy_maze"), externalIds(mRepo.getByCategory("Puzzle")));
    }

    @Test
    public void batchUpdateRewritesFieldsAndCategoriesAndKeepsTheThumbnail() throws Exception {
        Application maze = app("bighut_candy_maze", 1, "Featured", 0, "Puzzle", 0);
        maze.setThumbnail(new byte[] { 4, 5 });
        mRepo.batchCreate(Arrays.asList(maze));
        mRepo.getAll();

        Application changed = mRepo.getByExternalId("bighut_candy_maze");
        changed.setName("Candy Maze 2");
        changed.setState(Application.State.Installed);
        changed.setCategories(Collections.singletonMap("Arcade", 3));
        // ID 999 was never stored, so this entry must add neither a row nor an event, which the
        // single Update and a size of 1 confirm.
        Application unknown = app("bighut_unknown", 2, "Featured", 1);
        unknown.setID(999);
        observe();
        mRepo.batchUpdate(Arrays.asList(changed, unknown));

        assertEquals(Arrays.asList(ListChangedEventArgs.Action.Update), mEvents);
        assertEquals(1, mRepo.size());
        Application stored = mRepo.getAll().get(0);
        assertEquals("Candy Maze 2", stored.getName());
        assertEquals(Application.State.Installed, stored.getState());
        // The old Featured and Puzzle entries are gone, so the categories are replaced, not
        // merged.
        assertEquals(Collections.singletonMap("Arcade", 3), stored.getCategories());
        // The thumbnail was not set on the copy that was read back, yet the stored one survives
        // the update.
        assertArrayEquals(new byte[] { 4, 5 }, mRepo.getThumbnail(stored.getID()));
        assertTrue(mRepo.getByCategory("Puzzle").isEmpty());
        assertEquals(Arrays.asList("bighut_candy_maze"), externalIds(mRepo.getByCategory("Arcade")));
    }

    @Test
    public void aFailedCategoryRowRollsTheUpdateBack() throws Exception {
        mRepo.batchCreate(Arrays.asList(app("bighut_candy_maze", 1, "Featured", 0)));
        Application changed = mRepo.getByExternalId("bighut_candy_maze");
        changed.setName("Candy Maze 2");
        changed.setCategories(Collections.singletonMap("Arcade", (Integer) null)); // its row can't be stored

        try {
            // The update must fail with an IOException because of the category row.
            mRepo.update(changed);
            fail("the update went through without its category");
        } catch (IOException expected) {
        }

        Application stored = mRepo.getByExternalId("bighut_candy_maze");
        // The name written before the category failure is undone too, so the field and category
        // writes commit or roll back together.
        assertEquals("bighut_candy_maze", stored.getName());
        assertEquals(Collections.singletonMap("Featured", 0), stored.getCategories());
    }

    @Test
    public void deleteRemovesAppsWithSeveralCategoriesOrNone() throws Exception {
        // Jelly gets no categories, so the deletes cover an app with two category rows and one
        // with none.
        mRepo.batchCreate(Arrays.asList(app("bighut_candy_maze", 1, "Featured", 0, "Puzzle", 0), app("bighut_jelly_jump", 2)));
        observe();

        mRepo.delete(mRepo.getByExternalId("bighut_candy_maze").getID());
        mRepo.delete(mRepo.getByExternalId("bighut_jelly_jump").getID());

        assertEquals(Arrays.asList(ListChangedEventArgs.Action.Remove, ListChangedEventArgs.Action.Remove), mEvents);
        assertEquals(0, mRepo.size());
        assertTrue(mRepo.getByCategory("Featured").isEmpty());
        assertTrue(mRepo.getByCategory("Puzzle").isEmpty());
    }

    /**
     * Each call adds another observer, so calling it twice in one test would record every event
     * twice.
     */
    private void observe() {
        mRepo.registerObserver(new IObserver<ListChangedEventArgs>() {
            @Override
            public void onChanged(IObservable<ListChangedEventArgs> sender, ListChangedEventArgs args) {
                mEvents.add(args.getAction());
            }
        });
    }

    /**
     * The varargs come in pairs of category name and Integer position; an odd count fails on the
     * missing position, and the cast lets a null position through. The name repeats the external
     * ID and the package is "pkg." plus the ID, e.g. "pkg.bighut_jelly_jump".
     */
    private static Application app(String externalId, int sortOrder, Object... categoriesAndSorts) {
        Application app = new Application();
        app.setExternalId(externalId);
        app.setName(externalId);
        app.setPackage("pkg." + externalId);
        app.setSortOrder(sortOrder);
        Map<String, Integer> categories = new HashMap<String, Integer>();
        for (int i = 0; i < categoriesAndSorts.length; i += 2) {
            categories.put((String) categoriesAndSorts[i], (Integer) categoriesAndSorts[i + 1]);
        }
        app.setCategories(categories);
        return app;
    }

    private static List<String> externalIds(List<Application> apps) {
        List<String> ids = new ArrayList<String>();
        for (Application a : apps) {
            ids.add(a.getExternalId());
        }
        return ids;
    }
}
