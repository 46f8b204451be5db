/*
 * Adds single and batch create, single and batch update, and delete by ID to the catalog read
 * operations; each write may fail with IOException.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.Collection;

import norrolio.gameconsole.core.models.Application;

/**
 * Read and write access to the local catalog.
 */
public interface IAppRepository extends IReadableAppRepository {
    Application create(Application toCreate) throws IOException;

    Collection<Application> batchCreate(Collection<Application> toCreate) throws IOException;

    void update(Application toUpdate) throws IOException;

    void batchUpdate(Collection<Application> toUpdate) throws IOException;

    void delete(long id) throws IOException;
}
