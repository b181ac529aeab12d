// Stand-in for the task executor that a ConstraintTracker's caller hands in: only what the tracker calls.
package h0;

import java.util.concurrent.Executor;

public interface TaskExecutor {
    /** The executor that delivers state changes to the listeners. */
    Executor getExecutor();
}
