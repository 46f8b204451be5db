/*
 * Creates the award mailslot once, on first start: bootstrap asks the mailslot service for it,
 * then records success under this class's fixed id, so isBootstrapped reports true from then on.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;

/**
 * Creates the award mailslot on first start.
 */
public class MailslotCreationBootstrapper extends AbstractBootstrapper {
    public static final String AWARD_MAILSLOT = "norrolio.gameconsole.awards";

    /**
     * The done flag is stored under "bootstrapped." plus this id, so changing the id would make
     * the mailslot be created again.
     */
    private static final UUID ID = UUID.fromString("3f6b2c1e-8d47-4a9b-b5e2-7c0d19a4e6f3");

    private final MailslotService mMailslotService;

    @Inject
    public MailslotCreationBootstrapper(MailslotService mailslotService) {
        super(ID);
        mMailslotService = mailslotService;
    }

    @Override
    public boolean bootstrap(SharedPreferences sharedPreferences, Countdown timeout) {
        mMailslotService.createMailslot(AWARD_MAILSLOT);
        // The flag is written only after createMailslot returns; if that call throws, the task
        // stays undone.
        markBootstrapped(sharedPreferences);
        return true;
    }
}
