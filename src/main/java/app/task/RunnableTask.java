package app.task;

/**
 * A helper class that runs a Runnable and tracks whether it is pending, running or done.
 */
public class RunnableTask implements Runnable {
    /**
     * Status codes: -1 pending, 1 running, 0 done.
     */
    final byte stateNone = -1;
    final byte stateRunning = 1;
    final byte stateDone = 0;

    byte status = stateNone;

    Runnable runnable;

    public RunnableTask() {
    }

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public boolean isDone() {
        return status == stateDone;
    }

    @Override
    public void run() {
        status = stateRunning;
        try {
            runnable.run();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            status = stateDone;
        }
    }

    /**
     * Forces the task back to the pending state.
     */
    public void reset() {
        // Lets a done task report pending again so it can be rerun.
        status = stateNone;
    }

    public boolean isPending() {
        return status == stateNone;
    }

    public boolean isRunning() {
        return status == stateRunning;
    }
}
