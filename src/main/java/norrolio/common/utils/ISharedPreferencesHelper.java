package norrolio.common.utils;

/**
 * An interface, so MoDi builds it through its binding in MoDi_mapper.
 */
public interface ISharedPreferencesHelper {
    /**
     * Stores the editor's changes; they are readable as soon as this returns.
     */
    void apply(FilePref.Editor editor);
}
