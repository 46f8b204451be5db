package norrolio.gameconsole.core.models.messages;

/**
 * Categories of the messages kept in the mailslots.
 */
public final class MessageCategories {
    /** Awards for the player: completed missions, level-ups, rate-us requests. */
    public static final String AWARD_CATEGORY = "award";

    /**
     * Holds constants only; never instantiated.
     */
    private MessageCategories() {
    }
}
