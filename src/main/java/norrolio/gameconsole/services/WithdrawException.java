package norrolio.gameconsole.services;

import norrolio.common.utils.AndroidUtils;

/**
 * Thrown when a coin withdrawal would take the balance below zero.
 */
public class WithdrawException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * amount is negative when a deposit would take the balance below zero.
     */
    public WithdrawException(int amount, int currentBalance) {
        super(AndroidUtils.usFormat("Can't apply %d coins to a balance of %d", amount, currentBalance));
    }
}
