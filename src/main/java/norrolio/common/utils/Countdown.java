package norrolio.common.utils;

/**
 * A time budget that starts when it is created (measured on System.nanoTime, which follows real
 * time even where the Android clocks are simulated).
 */
public class Countdown {
    private final long mDeadlineNanos;

    public Countdown(long durationMs) {
        // A zero or negative duration gives a countdown that is already expired.
        mDeadlineNanos = System.nanoTime() + durationMs * 1000000L;
    }

    /**
     * @return the milliseconds left, 0 once expired
     */
    public long remaining() {
        // Integer division truncates, so the countdown reports expired once less than 1 ms is
        // left.
        return Math.max(0, (mDeadlineNanos - System.nanoTime()) / 1000000L);
    }

    public boolean expired() {
        return remaining() == 0;
    }
}
