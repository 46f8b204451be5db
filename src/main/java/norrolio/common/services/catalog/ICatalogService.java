package norrolio.common.services.catalog;

/**
 * Catalog service handle kept by DalrodexSdk (getCatalogService()).
 */
public interface ICatalogService {
}
