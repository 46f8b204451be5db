package norrolio.gameconsole.sync.retrival;

/**
 * Source of the catalog and missions data: the game server, or the assets bundled for the first
 * start. Every getter returns null when the content is missing.
 */
public interface SyncDataRetrivalStrategy {

    /** {"d":[{"Name":..., "Apps":[external ids]}]} */
    String getCategoriesJson(int timeoutMs);

    /** {"d":[{"w":..., "h":...}]} */
    String getResolutionsJson(int timeoutMs);

    /** {"d":[app, ...]} for the given catalog size */
    String getCatalogJson(CatalogSize size, int timeoutMs);

    /** {"d":[mission, ...]}, see MissionsSyncAdapter */
    String getMissionsJson(int timeoutMs);

    /**
     * @return the server time sent with the last catalog or missions reply, 0 when unknown
     */
    long getServerCurrentTimestamp();

    /**
     * @param requiredForNewApp true when the image belongs to an item seen for the first time
     */
    byte[] getImage(String url, boolean requiredForNewApp, int timeoutMs);
}
