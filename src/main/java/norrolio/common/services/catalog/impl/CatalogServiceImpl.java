/*
 * Empty catalog service with an injectable no-arg constructor.
 */
package norrolio.common.services.catalog.impl;

import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.utils.Inject;

public class CatalogServiceImpl implements ICatalogService {

    @Inject
    public CatalogServiceImpl() {
    }
}
