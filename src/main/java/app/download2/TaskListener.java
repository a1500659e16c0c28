package app.download2;

public interface TaskListener {

    void onSuccess(ExtTask task);

    void onFailed(ExtTask task);

    /**
     * The task's file was already recorded: result is that record.
     */
    void onFinished(ExtTask task, ExtTask result);
}
