package norrolio.gameconsole.views.impl;

/**
 * The in-game overlay kinds, None when there is nothing to show.
 */
public enum DalrodexOverlayType {
	/**
	 * None stands for the case where no overlay is to be shown.
	 */
	None,
	LevelUp,
	MissionCompleted
}
