package norrolio.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public interface Predicate<T> {
        /**
         * Returns true to keep the item.
         */
        boolean accpet(T item);
    }

    /**
     * @return a new list of the items the predicate accepts, in the collection's order.
     */
    public static <T> List<T> where(Collection<T> collection, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : collection) {
            if (predicate.accpet(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * @return true when both hold the same items the same number of times, in any order (two nulls
     *         are equal).
     */
    public static boolean collectionsEqual(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        // Works on a copy so b is left unchanged. remove drops one equal item per match, so counts
        // matter: [a, a, b] and [a, b, b] differ.
        List<Object> rest = new ArrayList<Object>(b);
        for (Object item : a) {
            if (!rest.remove(item)) {
                return false;
            }
        }
        return true;
    }
}
