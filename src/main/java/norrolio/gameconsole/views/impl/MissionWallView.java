/*
 * Shows the mission wall: a grid of missions, a player stats bar, a sort bar with a sort-order
 * context menu, and a text view that shows either the loading state or the no-missions message.
 * Setup runs in a fixed order. The constructor only stores the analytics manager, and
 * setRootLayout builds every view and the adapter. setSortBarContextMenuProvider throws if it is
 * called before setRootLayout, and registerSortBarContextMenuProvider needs the provider to be set
 * already. User actions are sent to each registered Listener while the list is locked; these are
 * an item tap, a tap on the stats bar, a vertical fling on the sort bar and a sort menu choice.
 * The controller pushes missions, XP values, the coin bonus and visibility changes through the
 * setters.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

public class MissionWallView extends BaseView implements IMissionWallView {

    private View mRootLayout;
    private Context mContext;
    /**
     * Set by setRootLayout; setSortBarContextMenuProvider checks it so the provider can't be set
     * before the views exist.
     */
    private boolean mSetRootLayoutCalled;

    private GridView mGridView;
    private MissionWallAdapter mAdapter;

    private View mPlayerStatsBar;
    private View mSortBar;
    private TextView mRemainingExperienceValueTextView;
    private TextView mNextExperienceRankTextView;
    private TextView mLoadingMissionsText;
    private TextView mSortOptionTextView;

    private String mNextRankText;

    private ActivityControlProvider mSortContextMenuProvider;

    /**
     * Id of the sort item that is currently checked. It starts as the featured item, changes on
     * each sort item that onContextItemSelected handles, and is checked again each time the menu
     * is rebuilt.
     */
    private int mSelectedSortContextMenuItemResId;

    private GestureDetector mGestureDetector;

    /**
     * Every loop that notifies listeners runs inside synchronized on this list.
     */
    protected List<Listener> mListeners = new ArrayList<Listener>();

    private IAnalyticsManager mAnalyticsManager;

    /**
     * Remembers whether the sort bar is allowed to show, so that leaving the loading state
     * restores it only when it is allowed; it is true until setShowMissionsSort changes it.
     */
    private boolean mSortBarVisible = true;

    /**
     * Builds no views; nothing that touches the layout or the adapter works until setRootLayout
     * has run.
     */
    @Inject
    public MissionWallView(Context context, IAnalyticsManager analyticsManager) {
        super(context);

        this.mAnalyticsManager = analyticsManager;
    }

    /**
     * Forwards to the adapter, which initView creates, so this must come after setRootLayout.
     */
    @Override
    public void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory iconProviderFactory) {
        mAdapter.setMissionIconProviderFactory(iconProviderFactory);
    }

    /**
     * Runs from setRootLayout and finds each view by resource name in the root layout. It also
     * wires the click, item and touch listeners and creates a new adapter, so running it again
     * drops any missions the old adapter held.
     */
    private void initView() {


        // The default sort selection, which matches the featured option.
        mSelectedSortContextMenuItemResId = (mContext.getResources().getIdentifier("mission_sort_menu_featured", "id", mContext.getPackageName()));

        mGridView = (GridView) mRootLayout.findViewById(mContext.getResources().getIdentifier("MissionWallListView", "id", mContext.getPackageName()));
        mSortBar = mRootLayout.findViewById(mContext.getResources().getIdentifier("mission_wall_sort_bar", "id", mContext.getPackageName()));
        mRemainingExperienceValueTextView = (TextView) mRootLayout.findViewById(mContext.getResources().getIdentifier("mw_remaingXpTextView", "id", mContext.getPackageName()));
        mNextExperienceRankTextView = (TextView) mRootLayout.findViewById(mContext.getResources().getIdentifier("mw_nextXpLevelRankTextView", "id", mContext.getPackageName()));
        mPlayerStatsBar = mRootLayout.findViewById(mContext.getResources().getIdentifier("player_stats_bar", "id", mContext.getPackageName()));
        mLoadingMissionsText = (TextView) mRootLayout.findViewById(mContext.getResources().getIdentifier("loadingMissionsText", "id", mContext.getPackageName()));
        mSortOptionTextView = (TextView)mRootLayout.findViewById(mContext.getResources().getIdentifier("SortOptionTextView", "id", mContext.getPackageName()));
        // Template for the next-rank text, filled with the rank number in
        // setNextExperienceLevelRank.
        mNextRankText = mRootLayout.getResources().getString(mContext.getResources().getIdentifier("mw_needed_to_reach_level", "string", mContext.getPackageName()));

        mSortBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider must be set before the first tap on the sort bar, or this field is
                // still null.
                mSortContextMenuProvider.openContextMenuForView(v);
            }
        });

        mAdapter = new MissionWallAdapter(mContext);
        mGridView.setAdapter(mAdapter);
        // Item taps go to onItemClick below.
        mGridView.setOnItemClickListener(this);

        mPlayerStatsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onMissionsStatsBarClicked();
                    }
                }
            }
        });

        // The gesture detector must exist before the sort bar gets touches, because onTouch uses
        // it without a check.
        listenForGestuersOnSortBar();
    }

    /**
     * Listens for vertical fling gestures on the sort bar and notifies the listeners
     */
    private void listenForGestuersOnSortBar() {
        // Touches go through onTouch, which passes only the sort bar's events to the detector.
        mSortBar.setOnTouchListener(this);

        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean res = false;

                float minVelocity = windowManager.getDefaultDisplay().getHeight() * 7.0f / 100.0f;

                if (velocityY >= minVelocity || velocityY <=- minVelocity) {
                    synchronized (mListeners) {
                        for (Listener listener : mListeners) {
                            // The listener call comes before "|| res", so every listener is
                            // notified even after one of them returns true.
                            res = listener.onMissionsSortBarSwiped() || res;
                        }
                    }
                }
                return res;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> perent, View view, int position, long id) {

        Object item = mGridView.getItemAtPosition(position);
        // Every item in the adapter must be a MissionWallEntry, otherwise this cast throws
        // ClassCastException.
        AbstractMissionWallController.MissionWallEntry missionWallEntry = (AbstractMissionWallController.MissionWallEntry) item;

        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onMissionSelected(missionWallEntry);
            }
        }
    }

    @Override
    public void setNextExperienceLevelRank(int nextRank) {
        // Puts the rank number into the template loaded in initView.
        mNextExperienceRankTextView.setText(AndroidUtils.usFormat(mNextRankText, nextRank));
    }

    @Override
    public void setRemainingExperienceValue(int val) {
        // Formatted with the default locale's digit grouping, like the XP values in the items.
        mRemainingExperienceValueTextView.setText(NumberFormat.getInstance().format(val));
    }

    /**
     * A null or empty collection switches to the loading state and leaves the adapter alone, so
     * the earlier missions stay in it but are hidden. A non-empty collection shows the grid, hides
     * the loading text, and gives the list to the adapter before refreshing it.
     */
    @Override
    public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missionList) {

        if (missionList == null || missionList.size() == 0) {
            setShowMissionsLoading(true);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            setShowMissionsLoading(false);
            mAdapter.setMissions(missionList);
            mAdapter.refresh();
        }
    }

    @Override
    public void setCoinsBonus(int bonus) {
        mAdapter.setCoinsBonus(bonus);
    }

    @Override
    public void setShowStats(boolean show) {
        // The stats bar must be a ViewGroup. Only its children are hidden or shown, so the bar
        // itself stays in the layout and stays clickable.
        ViewGroup progressionStatsContainer = (ViewGroup) mPlayerStatsBar;
        int childCount = progressionStatsContainer.getChildCount();
        int visibility = show ? View.VISIBLE : View.GONE;

        for (int i = 0; i < childCount; i++) {
            progressionStatsContainer.getChildAt(i).setVisibility(visibility);
        }
    }

    @Override
    public void setShowMissionsLoading(boolean show) {
        // Loading hides the grid and the sort bar and shows the text. Not loading shows the grid,
        // hides the text, and shows the sort bar only if mSortBarVisible is true.
        mGridView.setVisibility(show ? View.GONE : View.VISIBLE);
        mSortBar.setVisibility(!show && mSortBarVisible ? View.VISIBLE : View.GONE);
        mLoadingMissionsText.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setShowMissionsSort(boolean show) {
        // Takes effect at once, even while the loading text is showing, and is also stored for
        // later loading changes.
        mSortBarVisible = show;
        mSortBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void scrollToTop() {
        // Does nothing before setRootLayout, while mGridView is still null, or when the adapter
        // has no items.
        if(mGridView != null && mGridView.getAdapter() != null && mGridView.getAdapter().getCount() > 0) {
            mGridView.setSelection(0);
        }
    }

    @Override
    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true only when the detector consumed a sort bar event; touches on any other view
        // are left unhandled.
        if (v.equals(mSortBar)) {
            return mGestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void setRootLayout(View rootLayout) {
        // Must be the first call after construction. It takes the context from the root layout,
        // marks the flag, and builds all views. Calling it again also resets the sort selection to
        // featured.
        super.setRootLayout(rootLayout);

        mSetRootLayoutCalled = true;
        mRootLayout = rootLayout;
        mContext = rootLayout.getContext();

        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No key events are handled here.
        return false;
    }

    @Override
    public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
        if (v == mSortBar) {
            menuInflater.inflate(mContext.getResources().getIdentifier("missions_sort_options", "menu", mContext.getPackageName()), menu);

            // The items are copied first because removing them while indexing the menu would shift
            // the later ones and skip some.
            List<MenuItem> currentItems = new ArrayList<MenuItem>();
            for (int i = 0; i < menu.size(); i++) {
                currentItems.add(menu.getItem(i));
            }

            for (MenuItem menuItem : currentItems) {
                menu.removeItem(menuItem.getItemId());
            }
            for (MenuItem menuItem : currentItems) {
                // Only each item's id and title are carried over to the new item; other attributes
                // of the inflated items are not.
                menu.add(1, menuItem.getItemId(), 0, menuItem.getTitle());
            }

            menu.setGroupCheckable(1, true, true);
            menu.setHeaderTitle(mContext.getResources().getText(mContext.getResources().getIdentifier("mw_sorting_dialog_header_text", "string", mContext.getPackageName())));

            MenuItem toCheck = menu.findItem(mSelectedSortContextMenuItemResId);
            if (toCheck != null) {
                toCheck.setChecked(true);
            } else {
                Ln.d("wtf cannot find prev selected sort item");
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == mContext.getResources().getIdentifier("mission_sort_menu_completed", "id", mContext.getPackageName())
            || item.getItemId() == mContext.getResources().getIdentifier("mission_sort_menu_most_rewarding", "id", mContext.getPackageName())
            || item.getItemId() == mContext.getResources().getIdentifier("mission_sort_menu_newest", "id", mContext.getPackageName())
            || item.getItemId() == mContext.getResources().getIdentifier("mission_sort_menu_featured", "id", mContext.getPackageName())) {

            mSelectedSortContextMenuItemResId = item.getItemId();

            IAwardsManager.MissionsSortOrder sortOrder = null;
            if (mSelectedSortContextMenuItemResId == mContext.getResources().getIdentifier("mission_sort_menu_completed", "id", mContext.getPackageName())) {
                mSortOptionTextView.setText(mContext.getResources().getIdentifier("completed", "string", mContext.getPackageName()));
                sortOrder = IAwardsManager.MissionsSortOrder.CompletedFirst;
            } else if (mSelectedSortContextMenuItemResId == mContext.getResources().getIdentifier("mission_sort_menu_most_rewarding", "id", mContext.getPackageName())) {
                mSortOptionTextView.setText(mContext.getResources().getIdentifier("most_rewarding", "string", mContext.getPackageName()));
                sortOrder = IAwardsManager.MissionsSortOrder.MostRewarding;
            } else if (mSelectedSortContextMenuItemResId == mContext.getResources().getIdentifier("mission_sort_menu_newest", "id", mContext.getPackageName())) {
                mSortOptionTextView.setText(mContext.getResources().getIdentifier("newest", "string", mContext.getPackageName()));
                sortOrder = IAwardsManager.MissionsSortOrder.Newest;
            } else if (mSelectedSortContextMenuItemResId == mContext.getResources().getIdentifier("mission_sort_menu_featured", "id", mContext.getPackageName())) {
                mSortOptionTextView.setText(mContext.getResources().getIdentifier("featured", "string", mContext.getPackageName()));
                sortOrder = IAwardsManager.MissionsSortOrder.Featured;
            }

            if (sortOrder != null) {
                synchronized (mListeners) {
                    for (Listener listener : mListeners) {
                        listener.onSortOrderSelect(sortOrder);
                    }
                }
                // The analytics event gets the label that was just set, so it receives the
                // displayed string and not the enum name.
                mAnalyticsManager.MissionsSorted(mSortOptionTextView.getText().toString());
                result = true;
            }
        }

        return result;
    }

    @Override
    public void setSortBarContextMenuProvider(ActivityControlProvider provider) {
        // This guard enforces the setup order given in the overview.
        if (!mSetRootLayoutCalled) {
            throw new RuntimeException("Called setSortBarContextMenuProvider() before setRootLayout!");
        }
        mSortContextMenuProvider = provider;
    }

    @Override
    public void registerSortBarContextMenuProvider() {
        // Needs setSortBarContextMenuProvider first; without it the provider field is null here.
        mSortContextMenuProvider.registerViewForContextMenu(mSortBar);
    }

    @Override
    public void showNoMissionsStatusText(String appName) {
        // Make links in the textview clickable
        mLoadingMissionsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Build the status text as html
        String subject = AndroidUtils.usFormat(
                mContext.getString(mContext.getResources().getIdentifier("mission_suggestion_subject", "string", mContext.getPackageName())),
                appName).replace(" ", "&nbsp;");

        // The app name is first put into the subject template, with its spaces turned into &nbsp;
        // so the subject stays unbroken in the HTML, and the subject is then put into the
        // no-missions template.
        String toDisplay = AndroidUtils.usFormat(
                mContext.getString(mContext.getResources().getIdentifier("game_has_no_missions", "string", mContext.getPackageName())), subject);

        mLoadingMissionsText.setText(Html.fromHtml(toDisplay));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
