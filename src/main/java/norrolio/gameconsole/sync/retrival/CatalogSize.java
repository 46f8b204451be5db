package norrolio.gameconsole.sync.retrival;

/**
 * Screen size of one catalog variant, in portrait order.
 */
public class CatalogSize {
    /**
     * Portrait width. With Height it fills the catalog name, e.g. 480x800.
     */
    public int Width;
    public int Height;
}
