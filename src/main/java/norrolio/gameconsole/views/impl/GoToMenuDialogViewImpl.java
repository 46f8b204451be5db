/*
 * Connects the four buttons of a go-to-menu dialog to the registered listeners, and also passes
 * the back key on to them. Each button is found by its resource name when setRootLayout runs, so
 * clicks only reach listeners after a root layout has been set. Every click, and notifyBackKey,
 * calls the matching callback on each listener in the order they were added. The more-missions and
 * back-to-game buttons may be absent from the layout, while the other two must be present.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.GoToMenuDialogView;

public class GoToMenuDialogViewImpl extends BaseView implements GoToMenuDialogView {

	private ImageButton mMoreGamesWidget;
	private ImageButton mMoreMissionsWidget;

	private ImageButton mBackToGameWidget;
	private ImageButton mMoreMissionsInOtherGamesWidget;

	/**
	 * Every callback loops over this list in insertion order. ArrayList keeps duplicates, so a
	 * listener added twice is called twice, and remove drops only its first occurrence.
	 */
	private List<Listener> mListeners = new ArrayList<GoToMenuDialogView.Listener>();

	@Inject
	public GoToMenuDialogViewImpl(Context context) {
		super(context);
	}

	@Override
	public void setRootLayout(View rootLayout) {
		// The base class gets the root first, and the widgets are then looked up inside that same
		// root. Calling this again rebinds every button to the new layout.
		super.setRootLayout(rootLayout);
		initViews(rootLayout);
	}

	private void initViews(View rootLayout) {
		// IDs are resolved by name against the app's package when this runs, not through a
		// generated R class. getIdentifier returns 0 when no resource has that name.
		mMoreGamesWidget = (ImageButton) rootLayout.findViewById(mContext
				.getResources().getIdentifier("goto_menu_button_more_games",
						"id", mContext.getPackageName()));
		mMoreMissionsWidget = (ImageButton) rootLayout.findViewById(mContext
				.getResources().getIdentifier("goto_menu_button_more_missions",
						"id", mContext.getPackageName()));
		mBackToGameWidget = (ImageButton) rootLayout.findViewById(mContext
				.getResources().getIdentifier("goto_menu_button_back_to_game",
						"id", mContext.getPackageName()));
		mMoreMissionsInOtherGamesWidget  = (ImageButton) rootLayout.findViewById(mContext
				.getResources().getIdentifier("goto_menu_button_more_missions_other_games",
						"id", mContext.getPackageName()));
		
		// This button is optional in the layout, so a listener is attached only when it was found.
		if (mMoreMissionsWidget != null) {
			View.OnClickListener onMoreMissionsListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (GoToMenuDialogView.Listener l : mListeners) {
						l.onMoreMissions();
					}
				}
			};
			mMoreMissionsWidget.setOnClickListener(onMoreMissionsListener);
		}
		if (mBackToGameWidget != null) {
			View.OnClickListener onBackToGameListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (GoToMenuDialogView.Listener l : mListeners) {
						l.onBackToGame();
					}
				}
			};
			mBackToGameWidget.setOnClickListener(onBackToGameListener);
		}
		// These last two buttons get listeners without a null check, so the layout must contain
		// both or setOnClickListener throws NullPointerException.
		View.OnClickListener onMoreGamesListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (GoToMenuDialogView.Listener l : mListeners) {
					l.onMoreGames();
				}
			}
		};
		mMoreGamesWidget.setOnClickListener(onMoreGamesListener);

		
		View.OnClickListener onMoreMissionsInOtherGamesListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (GoToMenuDialogView.Listener l : mListeners) {					
					l.onMoreMissionsInOtherGames();
				}
			}
		};
		mMoreMissionsInOtherGamesWidget.setOnClickListener(onMoreMissionsInOtherGamesListener);
		
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void notifyBackKey() {
		// The back key fans out as onBackPressed to every registered listener, just like a button
		// click.
		for (GoToMenuDialogView.Listener l : mListeners) {
			l.onBackPressed();
		}
	}

}
