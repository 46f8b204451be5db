/*
 * String helpers: an emptiness test that counts null as empty, and a join that puts the separator
 * only between items.
 */
package norrolio.gameconsole.common;

import java.util.Collection;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * @return the items' string forms with the separator between each two
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // E.g. [1, 2, 3] with ", " gives "1, 2, 3"; an empty collection gives ""; a null item
        // appends "null".
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
