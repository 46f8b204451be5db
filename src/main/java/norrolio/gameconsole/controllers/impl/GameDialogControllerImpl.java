/*
 * Hosts a chain of game dialogs inside one container view, picked by the "DialogType" creation
 * argument: award dialogs or the go-to-menu dialog. For awards, it polls the awards queue and
 * shows a level-up, mission-completed or rate-us layout for each message, advancing on Next until
 * the queue is empty. Ending the chain, or pressing Back, closes the active dialog and leads to
 * the go-to-menu dialog, with a tutorial shown first if its first part has not been displayed. The
 * go-to-menu result closes the activity with a matching result code. Lifecycle, orientation and
 * back-key events are passed to whichever sub-controller is active.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Queue;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.controllers.Controller;
import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.views.GameDialogView;
import norrolio.gameconsole.views.GoToMenuDialogView;
import norrolio.gameconsole.views.IRedirectToMarketView;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public class GameDialogControllerImpl implements GameDialogController {
	
	private GameDialogView mView;

	/**
	 * Records which layout is shown; back-key and orientation handling switch on it, and it stays
	 * null until a dialog is started.
	 */
	private enum CurrentDialogType { Mission_completed, Level_up, GoTo_menu}
	private CurrentDialogType mCurrentDialogType;

	
	private Bundle mCreationsArgs;

	private final Context mContext;
	private final IAwardsManager mAwardsManager;
	/**
	 * Filled by initializeAwardDialog; each poll removes the message being shown.
	 */
	private Queue<MailslotMessage> mAwardsMessageQueue;

	private final TutorialManager mTutorialManager;
	
	private final LevelUpDialogController mLevelUpDialogController;
	private final LevelUpDialogView mLevelUpDialogView;
	
	private final MissionCompletedDialogController mMissionCompletedDialogController;
	private final MissionCompletedDialogView mMissionCompletedDialogView;
	
	private final GoToMenuDialogController mGotoMenuDialogController;
	private final GoToMenuDialogView mGotoMenuDialogView;

	/**
	 * The sub-controller that lifecycle calls are forwarded to. It is null before any dialog
	 * starts and while the tutorial is on screen.
	 */
	private Controller mActiveController;
	private ActivityControlProvider mActivityControlProvder;

	/**
	 * Selects the mini go-to-menu layout in standalone mode; set by the tutorial callback or by
	 * the "AfterTutorial" argument, and cleared when the menu closes.
	 */
	private boolean mGoToMenuFromTutorial;

	private String mDialogTypeToInitialize;

	@Inject
	public GameDialogControllerImpl(
			Context context,
			IAwardsManager awardsManager,
			MissionCompletedDialogView missionCompletedDialogView,
			MissionCompletedDialogController missionCompletedDialogController,
			LevelUpDialogView levelUpDialogView,
			LevelUpDialogController levelUpDialogController,
			GoToMenuDialogView gotoMenuDialogView,
			GoToMenuDialogController gotoMenuDialogController,
			TutorialManager tutorialManager){ 

		mContext = context;

		mAwardsManager = awardsManager;

		mLevelUpDialogController = levelUpDialogController;
		mLevelUpDialogView = levelUpDialogView;

		mMissionCompletedDialogController = missionCompletedDialogController;
		mMissionCompletedDialogView = missionCompletedDialogView;

		mGotoMenuDialogController = gotoMenuDialogController;
		mGotoMenuDialogView = gotoMenuDialogView;	
		
		mTutorialManager = tutorialManager;
	}


	@Override
	public void setView(GameDialogView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// A missing "DialogType" falls back to "AwardDialog"; initializeGameDialog accepts only
		// "AwardDialog" and "GoToMenu" and throws for anything else.
		mDialogTypeToInitialize = creationArgs.getString("DialogType");
		if (mDialogTypeToInitialize == null) // default to this
			mDialogTypeToInitialize = "AwardDialog";
		
		mCreationsArgs = creationArgs;
	
		if (Ln.isDebugEnabled())
			Ln.d("%s onCreate selected dialog: %s", getClass().getSimpleName(), mDialogTypeToInitialize);
	
	}
	
	@Override
	public void initializeGameDialog() {
		if ("AwardDialog".equals(mDialogTypeToInitialize))
			initializeAwardDialog();
		else if ("GoToMenu".equals(mDialogTypeToInitialize)) {
			initializeGoToMenuDialog();
		}
		else 
			throw new IllegalStateException("Invalid dialog type given: " + mDialogTypeToInitialize);
	}

	private void initializeAwardDialog() {
		mAwardsMessageQueue = mAwardsManager.getPolledAwards();
		// Both award controllers share the same two listeners, so Next in either one polls the
		// same queue and a close from either one follows the same path.
		mMissionCompletedDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mMissionCompletedDialogController.setOnCloseListener(mAwardDialogCloseListener);
		mLevelUpDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mLevelUpDialogController.setOnCloseListener(mAwardDialogCloseListener);


		nextAwardDialog();
	}
	

	
	private AwardDialogController.NextButtonClickListener mAwardDialogNextListener = new AwardDialogController.NextButtonClickListener() {
		
		@Override
		public void onClick() {
			nextAwardDialog();
		}
	};
	
	private AwardDialogController.OnCloseListenener mAwardDialogCloseListener = new AwardDialogController.OnCloseListenener() {
		
		@Override
		public void onClose(boolean forceMenu) {
			// Every close pauses and destroys the dialog being left. With forceMenu false nothing
			// else happens here, and the next listener then starts the following award.
			mActiveController.onPause();
			mActiveController.onDestroy();
			
			if (forceMenu) {
				Runnable showGoToMenuAfterTutorialAction = new Runnable() {
					
					@Override
					public void run() {
						Ln.d("starting goto menu after tutorial");
						mGoToMenuFromTutorial = true;
						initializeGoToMenuDialog();		
					}
				};
				
				// check if need to show tutorial
				TutorialState tutorialState = mTutorialManager.getState();
				// The tutorial replaces the dialog content and is drawn on the top-most view
				// group; completing or cancelling it opens the go-to-menu dialog with the
				// mini-layout flag set.
				if (!tutorialState.wasTutorialPart1Displayed()) {
					mView.setContainedLayout(null);
					ViewGroup topMostViewGroup = getTopMostViewGroup();
					mTutorialManager.showTutorial(topMostViewGroup, TutorialManager.LaunchEvent.AwardDialog);
					mTutorialManager.setOnCompletedAction(showGoToMenuAfterTutorialAction);
					mTutorialManager.setOnCanceledAction(showGoToMenuAfterTutorialAction);
					// Clearing the active controller keeps pause, resume and orientation calls
					// away from the destroyed award dialog while the tutorial runs.
					mActiveController=  null;
				} else {
					initializeGoToMenuDialog();		
				}
			}
		}
	};
	
	private void nextAwardDialog() {
		MailslotMessage nextMessage = mAwardsMessageQueue.poll();
		
		if (Ln.isDebugEnabled())
			Ln.d("Next Award message is: %s", (nextMessage !=null ? nextMessage.getClass().getSimpleName() : "null"));

		// An empty queue tells whichever award controller was showing; that controller's
		// notifyNoMoreMessages closes with forceMenu true. If the level-up dialog was not active,
		// the mission-completed controller is told.
		if (nextMessage == null) {
			if (mActiveController == mLevelUpDialogController) {
				mLevelUpDialogController.notifyNoMoreMessages();
			}
			else {
				mMissionCompletedDialogController.notifyNoMoreMessages();
			}
		}
		else if (nextMessage instanceof LevelUpMessage) {
			initializeLevelUpDialog((LevelUpMessage)nextMessage);
		}
		else if (nextMessage instanceof MissionCompletedMessage) {
			initializeMissionCompletedDialog((MissionCompletedMessage)nextMessage);
		}
		else if (nextMessage instanceof ShowRateUsMessage)
			initializeRateUsDialog();
	}

	private void initializeRateUsDialog() {
		// The rate-us dialog has no controller of its own: OK marks the app rated and opens its
		// store page; either button moves the chain on.
		View layout = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("rate_us_dialog", "layout", mContext.getPackageName()), null);
		// The rate-us view is fetched from the injector each time and is not made the active
		// controller; OK and Cancel each poll the queue again.
		mView.setContainedLayout(layout);
		IRedirectToMarketView rateUsView = MoDi.getInjector(mContext).getInstance(IRedirectToMarketView.class);
		rateUsView.setRootLayout(layout);
		rateUsView.addListener(mRateUsListener);
	}

	private IRedirectToMarketView.Listener mRateUsListener = new IRedirectToMarketView.Listener() {

		@Override
		public void onOk() {
			mAwardsManager.appRated();
			MoDi.getInjector(mContext).getInstance(INavigationManager.class).displayPackageInMarket(mContext.getPackageName());
			nextAwardDialog();
		}

		@Override
		public void onCancel() {
			nextAwardDialog();
		}
	};
	

	private void initializeMissionCompletedDialog(MissionCompletedMessage message) {
		if (Ln.isDebugEnabled())
			Ln.d("initializeMissionCompletedDialog()");
		
		// The order matters: onCreate runs before the layout and view are bound, the content is
		// set once the view is attached, and onResume comes last.
		mActiveController = mMissionCompletedDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType = CurrentDialogType.Mission_completed;
		initMissionCompletedLayout();
		mMissionCompletedDialogController.setDialogContent(message);
		mActiveController.onResume();
	}


	private void initializeLevelUpDialog(LevelUpMessage message) {
		if (Ln.isDebugEnabled())
			Ln.d("initializeLevelUpDialog()");
				
		mActiveController = mLevelUpDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType= CurrentDialogType.Level_up;
		initLevelUpLayout();
		mLevelUpDialogController.setDialogContent(message);
		mActiveController.onResume();
	}
	
	private void initializeGoToMenuDialog() {
		// The flag is only ever set here, never cleared, so a menu opened normally keeps a value
		// left over from the tutorial until onClose resets it.
		if (mCreationsArgs.getBoolean("AfterTutorial")) {
			mGoToMenuFromTutorial = true;
		}
		
		if (Ln.isDebugEnabled())
			Ln.d("initializeGoToMenuDialog() mGoToMenuFromTutorial=%b", mGoToMenuFromTutorial);		
		
		mActiveController = mGotoMenuDialogController;
		mCurrentDialogType = CurrentDialogType.GoTo_menu;
		mActiveController.onCreate(mCreationsArgs);
		initGoToMenuLayout();
		// The close listener is set after the controller and view are ready; closing the menu is
		// the only exit from it shown here.
		mGotoMenuDialogController.setOnCloseListener(mGoToMenuDialogCloseButtonListener);
		
		mActiveController.onResume();
	}
	
	private void initMissionCompletedLayout() {

		View layout = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("award_dialog_mission_completed", "layout", mContext.getPackageName()), null);
		mView.setContainedLayout(layout);
		mMissionCompletedDialogView.setRootLayout(layout);
		mMissionCompletedDialogController.setView(mMissionCompletedDialogView);
	}

	private void initLevelUpLayout() {
		View layout = LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("award_dialog_level_up", "layout", mContext.getPackageName()), null);
		mView.setContainedLayout(layout);
		mLevelUpDialogView.setRootLayout(layout);
		mLevelUpDialogController.setView(mLevelUpDialogView);
	}

	private void initGoToMenuLayout() {
		int layoutReosurceId;
		// The mini layout is chosen only when the SDK runs standalone and the menu follows the
		// tutorial; every other case uses the full goto_menu layout.
		if (DalrodexSdk.isStandalone(mContext) && mGoToMenuFromTutorial)
			layoutReosurceId = mContext.getResources().getIdentifier("goto_menu_mini", "layout", mContext.getPackageName());
		else
			layoutReosurceId = mContext.getResources().getIdentifier("goto_menu", "layout", mContext.getPackageName());

		View layout = LayoutInflater.from(mContext).inflate(layoutReosurceId, null);
		mView.setContainedLayout(layout);
		mGotoMenuDialogView.setRootLayout(layout);
		mGotoMenuDialogController.setView(mGotoMenuDialogView);
	}
	
	private GoToMenuDialogController.OnCloseListener mGoToMenuDialogCloseButtonListener = new GoToMenuDialogController.OnCloseListener() {

		@Override
		public void onClose(GoToMenuDialogController.Result result) {
			Ln.d("Closing GoTo Menu with result: %s, mGoToMenuFromTutorial=%b", result, mGoToMenuFromTutorial);
			// reset mGoToMenuFromTutorial to ensure that next time we launch the menu
			// dialog it won't display the mini GoToMenu layout unintentionally
			mGoToMenuFromTutorial = false;
			switch (result) {
			case MoreMissions:
				// Each named result maps to its own result code for closeActivity; any other
				// result closes with no code.
				mActivityControlProvder.closeActivity(57600, null);
				break;
			case MoreMissionsInOtherGames:
				mActivityControlProvder.closeActivity(57601, null);
				break;
			case ReturnToGame:
				mActivityControlProvder.closeActivity(57346, null);
				break;
			
			case MoreGames:
				mActivityControlProvder.closeActivity(57347, null);
				break;
				
			default:
				mActivityControlProvder.closeActivity();
				break;
			}
		}
	};
	
	
	@Override
	public void onResume() {
		// The first onResume is skipped: each initialize method already resumes the controller it
		// starts, so only later resumes are forwarded.
		if (!mFirstTimeResuming) {
			if (Ln.isDebugEnabled())
				Ln.d("%s onResume activeController: %s", getClass().getSimpleName(), (mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController));

			if (mActiveController != null) {
				mActiveController.onResume();
			}
		}
		else
			mFirstTimeResuming = false;
	}
	
	private boolean mFirstTimeResuming = true;

	@Override
	public void onPause() {
		if (Ln.isDebugEnabled())
			Ln.d("%s onPause activeController: %s", getClass().getSimpleName(), (mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController));

		if (mActiveController != null) {
			mActiveController.onPause();
		}
	}

	@Override
	public void onDestroy() {
		if (Ln.isDebugEnabled())
			Ln.d("%s onDestroy activeController: %s", getClass().getSimpleName(), (mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController));

		if (mActiveController != null) {
			mActiveController.onDestroy();
		}
	}
	
	private ActivityControlProvider.Listener mControlProviderListener = new ActivityControlProvider.Listener() {
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is always consumed, and it goes to the view of the current dialog. With no
			// dialog type yet, it is swallowed without effect.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mCurrentDialogType == CurrentDialogType.GoTo_menu)
					mGotoMenuDialogView.notifyBackKey();
				else if (mCurrentDialogType == CurrentDialogType.Mission_completed)
					mMissionCompletedDialogView.notifyBackKey();
				else if (mCurrentDialogType == CurrentDialogType.Level_up)
					mLevelUpDialogView.notifyBackKey();
				return true;
			}
			
			return false;
		}
		
		@Override
		public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
			return false;
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			return false;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}
	};

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvder = provider;
		provider.addListener(mControlProviderListener);
		
		//propagate change to underlying dialogs
		mMissionCompletedDialogController.setActivityControlProvider(provider);
		mLevelUpDialogController.setActivityControlProvider(provider);
		mGotoMenuDialogController.setActivityControlProvider(provider);
	}

	@Override
	public void onOrientationChanged() {
		// The layout is inflated again for the new orientation and rebound to its view before the
		// controller is told. The tutorial manager is always told, even when no dialog is active
		// because the tutorial is showing.
		if (mActiveController != null) {
			if (mCurrentDialogType == CurrentDialogType.Mission_completed)
				initMissionCompletedLayout();
			else if (mCurrentDialogType == CurrentDialogType.Level_up)
				initLevelUpLayout();
			else if (mCurrentDialogType == CurrentDialogType.GoTo_menu)
				initGoToMenuLayout();

			mActiveController.onOrientationChanged();
		}
				
		ViewGroup topMostLayout = getTopMostViewGroup();
		mTutorialManager.onOrientationChanged(topMostLayout);
	}


	private ViewGroup getTopMostViewGroup() {
		// Climbs from the container's root through parents while each parent is a ViewGroup. For
		// root, frame, decor with a non-ViewGroup parent above decor, it returns decor.
		ViewGroup topMostViewGroup = (ViewGroup)mView.getRootLayout();
		while (topMostViewGroup.getParent() != null && topMostViewGroup.getParent() instanceof ViewGroup) {
			topMostViewGroup = (ViewGroup)topMostViewGroup.getParent();
		}
		return topMostViewGroup;
	}
}
