/*
 * Award dialog controller for a level-up award, filled from a LevelUpMessage via setDialogContent.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.views.LevelUpDialogView;

public interface LevelUpDialogController extends AwardDialogController<LevelUpDialogView> {

	void setDialogContent(LevelUpMessage message);
}
