/*
 * Checks RunnableTask's states. A task is pending before it runs, running and not pending while
 * its runnable executes, and done afterwards, even if the runnable throws. reset() makes it
 * pending again.
 */
package app.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnableTaskTest {

    @Test
    public void reportsPendingRunningDoneAndReset() {
        final boolean[] runningInside = new boolean[1];
        final RunnableTask task = new RunnableTask();
        // The running state can only be observed from inside the runnable, so it is sampled there.
        task.setRunnable(() -> runningInside[0] = task.isRunning() && !task.isPending());
        assertTrue(task.isPending());

        task.run();
        assertTrue(runningInside[0]);
        assertTrue(task.isDone());
        assertFalse(task.isRunning() || task.isPending());

        task.reset();
        assertTrue(task.isPending());
        assertFalse(task.isDone());
    }

    @Test
    public void isDoneAfterTheRunnableThrows() {
        RunnableTask task = new RunnableTask(() -> {
            throw new IllegalStateException("boom");
        });
        // run() returns normally although the runnable throws, and the task still counts as done.
        task.run();
        assertTrue(task.isDone());
    }
}
