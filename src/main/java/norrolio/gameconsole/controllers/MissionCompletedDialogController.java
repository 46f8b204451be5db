/*
 * Award dialog controller for a completed mission, whose dialog is filled from a
 * MissionCompletedMessage via setDialogContent.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public interface MissionCompletedDialogController extends AwardDialogController<MissionCompletedDialogView> {

	void setDialogContent(MissionCompletedMessage message);
}
