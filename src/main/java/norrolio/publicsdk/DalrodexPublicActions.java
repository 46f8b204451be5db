/*
 * Wraps the SDK account service for host code. Coin deposit, charge and balance calls, plus badge
 * checks and unlocks, fetch the service from DalrodexSdk on each call and always use the Regular
 * coin type. The three show methods open SDK screens. Badge and screen calls log their expected
 * exception and carry on. chargeCoins reports through ChargeCoinsCallback, and chargeCoinsSync
 * builds on it by parking the calling thread on an Exchanger until a callback arrives or five
 * seconds pass.
 */
package norrolio.publicsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;

import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.services.IAwardsManager;

/**
 * Static facade over the account service returned by DalrodexSdk; every coin call here uses the
 * Regular coin type only.
 */
public class DalrodexPublicActions {
	public static void depositCoins(int amount) {
		final IAccountService accountService = DalrodexSdk.getAccountService();
		accountService.earnCoins(IAwardsManager.CoinType.Regular, amount);
	}

	/**
	 * Returns whatever spendCoins returns. The callback's amount is always the requested amount
	 * captured here, not a figure from the service.
	 */
	public static String chargeCoins(int amount, String item, final ChargeCoinsCallback callback) {
		final IAccountService accountService = DalrodexSdk.getAccountService();
		final IAccountService.SpendCoinsCallback spendCoinsCallback = new IAccountService.SpendCoinsCallback() {
			@Override
			public void onSpendFailed(String transactionId, String item, int failureReason) {
				callback.onFail(transactionId, amount, item);
			}

			@Override
			public void onSpendCompleted(String transactionId, String item) {
				callback.onSuccess(transactionId, amount, item);
			}
		};
		return accountService.spendCoins(IAwardsManager.CoinType.Regular, item, amount, spendCoinsCallback);
	}

	public static int queryCoinBalance() {
		final IAccountService accountService = DalrodexSdk.getAccountService();
		return accountService.queryCoinBalance(IAwardsManager.CoinType.Regular);
	}

	public static boolean isBadgeUnlocked(String badgeId) {
		final IAccountService accountService = DalrodexSdk.getAccountService();
		// Stays false when the service throws ApplicationNotFoundException, so a missing
		// application reads as a locked badge.
		boolean res = false;
		try {
			res = accountService.isBadgeUnlocked(badgeId);
		} catch (ApplicationNotFoundException e) {
			Ln.e(e, "PublicSdk isBadgeUnlocked failure!");
		}
		return res;
	}

	public static void unlockBadge(String badgeId) {
		final IAccountService accountService = DalrodexSdk.getAccountService();
		try {
			accountService.unlockBadge(badgeId);
		} catch (ApplicationNotFoundException e) {
			Ln.e(e, "PublicSdk unlockBadge failure!");
		}
	}

	public static void showCatalog(Context context) {
		try {
			// A missing target activity is logged and swallowed, and the caller gets no sign that
			// nothing opened.
			DalrodexSdk.showCatalog(context, null);
		} catch (ActivityNotFoundException e) {
			Ln.e(e, "PublicSdk showCatalog failure!");
		}
	}

	public static void showGamePage(Context context) {
		try {
			DalrodexSdk.showGamePage(context, null);
		} catch (ActivityNotFoundException e) {
			Ln.e(e, "PublicSdk showGamePage failure!");
		}
	}

	public static void showDrawer(Context context) {
		try {
			DalrodexSdk.showDrawer(context, null);
		} catch (ActivityNotFoundException e) {
			Ln.e(e, "PublicSdk showDrawer failure!");
		}
	}

	/**
	 * Blocking wrapper around chargeCoins that waits at most 5 seconds for either callback; a
	 * callback that comes after that wait gives up its exchange after 5 seconds of its own.
	 */
	public static boolean chargeCoinsSync(int amount, String item) {
		final Exchanger<Integer> exchanger = new Exchanger<Integer>();
		// A one-element array lets the anonymous callback store a result that the outer method
		// reads after the exchange.
		final boolean[] state = new boolean[1];
		chargeCoins(amount, item, new ChargeCoinsCallback() {
			@Override
			public void onSuccess(String transactionId, int amount, String item) {
				try {
					// Set before the exchange, because Exchanger makes writes done before exchange
					// visible to the thread whose exchange pairs with it.
					state[0] = true;
					exchanger.exchange(42, 5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Ln.d(e);
				} catch (TimeoutException e) {
					Ln.d(e);
				}
			}

			@Override
			public void onFail(String transactionId, int amount, String item) {
				try {
					// Failure leaves state[0] false and only releases the waiting caller.
					exchanger.exchange(42, 5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Ln.d(e);
				} catch (TimeoutException e) {
					Ln.d(e);
				}
			}
		});
		try {
			// The exchanged values are never read, since only the meeting matters. If neither
			// callback pairs within 5 seconds, the timeout is logged and false is returned unless
			// onSuccess already stored true.
			exchanger.exchange(41, 5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Ln.d(e);
		} catch (TimeoutException e) {
			Ln.d(e);
		}
		return state[0];
	}

}
