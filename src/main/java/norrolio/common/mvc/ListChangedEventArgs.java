package norrolio.common.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Describes a change to a list: what happened, where, and the items concerned.
 */
public class ListChangedEventArgs<T> {
    public enum Action {
        Add, Remove, Update, Refresh, Clear
    }

    private final Action mAction;
    private final int mIndex;
    private final int mCount;
    private final List<T> mAffected;

    /**
     * @param affected the item concerned; a Collection counts as the items themselves (a Refresh
     *                 passes the whole list), null as none.
     */
    @SuppressWarnings("unchecked")
    public ListChangedEventArgs(Action action, int index, Object affected) {
        mAction = action;
        mIndex = index;
        if (affected == null) {
            mAffected = Collections.emptyList();
        } else if (affected instanceof Collection) {
            // The list is copied, so later changes to the caller's list do not show here.
            mAffected = new ArrayList<T>((Collection<? extends T>) affected);
        } else {
            mAffected = Collections.singletonList((T) affected);
        }
        mCount = mAffected.size();
    }

    /**
     * count is taken as given and may differ from the number of items passed. A Remove of 5 with
     * no items passed has count 5 and an empty list.
     */
    public ListChangedEventArgs(Action action, int index, int count, Collection<? extends T> affected) {
        mAction = action;
        mIndex = index;
        mCount = count;
        mAffected = affected == null ? Collections.<T>emptyList() : new ArrayList<T>(affected);
    }

    public Action getAction() {
        return mAction;
    }

    /** Position of the change in the list; -1 when it has none. */
    public int getIndex() {
        return mIndex;
    }

    public int getCount() {
        return mCount;
    }

    /** The first affected item, or null when there is none. */
    public T getFirstAffected() {
        return mAffected.isEmpty() ? null : mAffected.get(0);
    }

    public List<T> getAffected() {
        // This is either a copy or an immutable list; changing it does not touch the source list.
        return mAffected;
    }
}
