package norrolio.common.services.sync;

/**
 * Receives the status of sync runs, as broadcast by the sync intent service. Every call carries the
 * id the run was requested with (SyncService.AUTOMATIC_SYNC_ID for alarm runs), so a listener can
 * pick out its own run.
 */
public interface SyncListener {

    void onSyncStarted(int syncId);

    void onSyncSuccess(int syncId);

    void onSyncFailure(int syncId);

    /**
     * Sent instead of onSyncFailure when a run failed and its time was used up; a run never gets
     * both.
     */
    void onSyncTimeout(int syncId);

    void onAdapterStart(int syncId, Class<?> adapterClass);

    void onAdapterSuccess(int syncId, Class<?> adapterClass);

    void onAdapterFailure(int syncId, Class<?> adapterClass);
}
