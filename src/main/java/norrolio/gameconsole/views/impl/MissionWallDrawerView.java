/*
 * Runs the sliding drawer that holds the mission wall. setRootLayout finds the drawer, its handle,
 * an optional dummy handle and a separator, and registers this object for the drawer's open and
 * close callbacks. Opening the drawer tells the listeners, swaps the handle image, shows the
 * separator and replaces the real handle with the dummy one. Closing undoes these steps in reverse
 * order and tells the listeners last. The back key, a touch-down, a stats-bar click and a sort-bar
 * swipe each close or toggle the drawer. openDrawerDelayed opens it after a short timer.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class MissionWallDrawerView extends BaseView implements IMissionWallDrawerView {

	/**
	 * The delay in milliseconds before openDrawerDelayed opens the drawer.
	 */
	private static final long DRAWER_OPEN_DELAY = 400;

	private SlidingDrawer mDrawer;
	private ImageView mDrawerHandle;
	private ImageView mDrawerHandleDummy;
	private View mPersonalBarSeparator;

	/**
	 * These listeners are told each time the drawer finishes opening or closing.
	 */
	private List<Listener> mListeners = new ArrayList<IMissionWallDrawerView.Listener>();

	private View mRootLayout;

	@Inject
	public MissionWallDrawerView(Context context) {
		super(context);
	}

	private void initView() {
		mDrawer = (SlidingDrawer) mRootLayout.findViewById(mContext.getResources().getIdentifier("mission_wall_drawer", "id", mContext.getPackageName()));
		mDrawerHandle = (ImageView) mRootLayout.findViewById(mContext.getResources().getIdentifier("mission_wall_drawer_handle", "id",
																											mContext.getPackageName()));
		mDrawerHandleDummy = (ImageView) mRootLayout.findViewById(mContext.getResources().getIdentifier("mission_wall_drawer_handle_dummy", "id",
																												mContext.getPackageName()));
		mPersonalBarSeparator = mRootLayout.findViewById(mContext.getResources().getIdentifier("pb_separator_open", "id", mContext.getPackageName()));

		// This object receives the SlidingDrawer's open and close callbacks itself, which drive
		// all the handle and separator changes below.
		mDrawer.setOnDrawerCloseListener(this);
		mDrawer.setOnDrawerOpenListener(this);

		// The separator starts hidden, which matches the closed look that onDrawerClosed sets up.
		mPersonalBarSeparator.setVisibility(View.GONE);

		// The dummy handle is optional. When present, it stands in for the handle while the drawer
		// is open, and tapping it closes the drawer.
		if (mDrawerHandleDummy != null) {
			mDrawerHandleDummy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDrawer.animateClose();
				}
			});
		}
	}

	@Override
	public void onDrawerOpened() {
		synchronized (mListeners) {
			for (Listener listener : mListeners) {
				listener.OnDrawerOpened();
			}
		}
		mDrawerHandle.setImageResource(mContext.getResources().getIdentifier("handle_up_opened", "drawable", mContext.getPackageName()));
		mPersonalBarSeparator.setVisibility(View.VISIBLE);
		if(mDrawerHandleDummy != null){
			mDrawerHandleDummy.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the real handle's space in the layout while the dummy is shown.
			mDrawerHandle.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDrawerClosed() {
		if(mDrawerHandleDummy != null){
			mDrawerHandleDummy.setVisibility(View.INVISIBLE);
			mDrawerHandle.setVisibility(View.VISIBLE);
		}

		mDrawerHandle.setImageResource(mContext.getResources().getIdentifier("handle_up_closed", "drawable", mContext.getPackageName()));
		mPersonalBarSeparator.setVisibility(View.GONE);

		synchronized (mListeners) {
			for (Listener listener : mListeners) {
				listener.OnDrawerClosed();
			}
		}
	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		// The root is stored before initView, because initView reads every widget from
		// mRootLayout.
		mRootLayout = rootLayout;
		initView();
	}

	@Override
	public void onMissionsStatsBarClicked() {
		mDrawer.animateClose();
	}

	@Override
	public boolean onMissionsSortBarSwiped() {
		mDrawer.animateClose();
		// Returning true reports that the swipe was used to close the drawer.
		return true;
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
	public void close() {
		// The drawer closes at once, without animation, and only when it is open.
		if (mDrawer.isOpened()) {
			mDrawer.close();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the drawer is open. Otherwise it returns false so the key
		// goes elsewhere, and the null check keeps this working before a root layout exists.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawer != null && mDrawer.isOpened()) {
				mDrawer.animateClose();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onMissionSelected(AbstractMissionWallController.MissionWallEntry missionWallEntry) {
	}

	@Override
	public void onSortOrderSelect(IAwardsManager.MissionsSortOrder orderType) {
	}

	@Override
	public void openDrawer() {
		if (!mDrawer.isOpened()) {
			mDrawer.animateOpen();
		}
	}

	@Override
	public void openDrawerDelayed() {
		// The timer ticks every 100 ms but onTick does nothing, so only onFinish acts. Each call
		// starts its own timer, and openDrawer's isOpened check makes the later ones do nothing.
		new CountDownTimer(DRAWER_OPEN_DELAY, 100) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				openDrawer();
			}
		}.start();
	}

	@Override
	public boolean onTouchDownAction() {
		// This toggles the drawer, and it always reports the touch as handled.
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
		} else {
			mDrawer.animateOpen();
		}
		return true;
	}

}
