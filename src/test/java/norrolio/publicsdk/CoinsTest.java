package norrolio.publicsdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import norrolio.Generic_Android.bighut_candy_maze.SampleGameHarness;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.IAwardsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: the game's coin calls; the balance follows deposits and charges, a charge past it fails,
 * and a charge result that comes after chargeCoinsSync stopped waiting does not hold its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

    private final SampleGameHarness mHarness = new SampleGameHarness();

    @After
    public void stopServer() {
        mHarness.stopServer();
    }

    @Test
    public void balanceFollowsDepositsAndCharges() throws Exception {
        mHarness.startServer();
        mHarness.startGame();
        final int start = DalrodexPublicActions.queryCoinBalance();

        DalrodexPublicActions.depositCoins(100);
        // A negative deposit changes nothing; the balance below is start + 100.
        DalrodexPublicActions.depositCoins(-20);
        assertEquals(start + 100, DalrodexPublicActions.queryCoinBalance());

        String tx = DalrodexPublicActions.chargeCoins(30, "extra_life", recorder());
        // The callback runs asynchronously. poll waits up to 5 s and gives null on a timeout,
        // which fails the comparison.
        assertEquals("ok " + tx + " 30 extra_life", mOutcomes.poll(5, TimeUnit.SECONDS));
        assertEquals(start + 70, DalrodexPublicActions.queryCoinBalance());

        // start + 71 is one more than the balance of start + 70, so the charge fails. It still
        // gets a transaction id, and the balance is unchanged.
        tx = DalrodexPublicActions.chargeCoins(start + 71, "castle", recorder());
        assertNotNull(tx);
        assertEquals("fail " + tx + " " + (start + 71) + " castle", mOutcomes.poll(5, TimeUnit.SECONDS));
        assertEquals(start + 70, DalrodexPublicActions.queryCoinBalance());

        // Charging exactly the balance succeeds and leaves 0; a further charge of 1 then fails.
        assertTrue(DalrodexPublicActions.chargeCoinsSync(start + 70, "castle"));
        assertEquals(0, DalrodexPublicActions.queryCoinBalance());
        assertFalse(DalrodexPublicActions.chargeCoinsSync(1, "extra_life"));
        assertEquals(0, DalrodexPublicActions.queryCoinBalance());

        // the spend waits for the awards manager, held here, so its result comes after the 5 s
        // that chargeCoinsSync waits; the thread that delivers it is then let go in its turn
        DalrodexPublicActions.depositCoins(1);
        IAwardsManager awards = MoDi.getInjector(SampleGameHarness.app()).getInstance(IAwardsManager.class);
        synchronized (awards) {
            // Asserted inside the block: while the lock is held, the result cannot arrive.
            assertFalse(DalrodexPublicActions.chargeCoinsSync(1, "extra_life"));
        }
        // First, a thread enters onSuccess once the lock is released; then that thread must leave
        // it.
        mHarness.runUntil(() -> deliveringSyncChargeResult(), 10000);
        mHarness.runUntil(() -> !deliveringSyncChargeResult(), 15000);
    }

    /** Whether a thread is in the callback that chargeCoinsSync gives chargeCoins. */
    private static boolean deliveringSyncChargeResult() {
        // DalrodexPublicActions frames whose class name has "$" belong to its nested and anonymous
        // classes, such as the callback.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(DalrodexPublicActions.class.getName() + "$")
                        && "onSuccess".equals(frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The capacity is 4, and add throws once the queue is full; this test records two outcomes.
     */
    private final BlockingQueue<String> mOutcomes = new ArrayBlockingQueue<String>(4);

    private ChargeCoinsCallback recorder() {
        return new ChargeCoinsCallback() {
            public void onSuccess(String transactionId, int amount, String item) {
                mOutcomes.add("ok " + transactionId + " " + amount + " " + item);
            }

            public void onFail(String transactionId, int amount, String item) {
                mOutcomes.add("fail " + transactionId + " " + amount + " " + item);
            }
        };
    }
}
