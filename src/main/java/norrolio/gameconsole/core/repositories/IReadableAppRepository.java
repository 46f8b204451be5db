/*
 * Declares the read side of the app catalog: lookup by ID, package name or external ID, full
 * lists, a size, category names and counts, per-category lists and thumbnails, plus observers via
 * IObservable of ListChangedEventArgs.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * Read access to the local catalog; observers are told of every Add, Update and Remove.
 */
public interface IReadableAppRepository extends IObservable<ListChangedEventArgs> {
    Application get(long id) throws IOException;

    Application getByPackage(String packageName) throws IOException;

    Application getByExternalId(String externalId) throws IOException;

    List<Application> getAll() throws IOException;

    List<Application> getAll(boolean refresh) throws IOException;

    int size() throws IOException;

    int getCategoriesCount() throws IOException;

    /**
     * Unlike the other reads here, the two category methods declare no IOException.
     */
    ArrayList<String> getCategories();

    ArrayList<Application> getByCategory(String category);

    byte[] getThumbnail(long appId) throws IOException;
}
