package norrolio.common.logger.faults;

/**
 * Default uncaught-exception handler that logs and flushes a crash before the process ends.
 */
public interface LoggedExceptionHandler extends Thread.UncaughtExceptionHandler {

    /**
     * Action run after the crash was logged, before the process is killed or handed over.
     */
    void setFinalizationAction(Runnable action);
}
