/*
 * Keeps one shared state value for a changing set of listeners. The first listener added starts
 * the underlying tracking and the last one removed stops it. Subclasses supply the initial state
 * and the start and stop hooks, and push new values through setState, which posts the notification
 * to the task executor's executor. Listener changes and state updates all run under one lock.
 */
package app.constraints;

import android.content.Context;
import android.util.Log;

import b0.ConstraintListener;
import h0.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ConstraintTracker {
    private static final String TAG = "ConstraintTracker";
    protected final Context appContext;
    /**
     * A LinkedHashSet keeps insertion order and rejects duplicates, so adding the same listener
     * twice notifies it only once.
     */
    private final Set listeners = new LinkedHashSet();
    private final Object lock = new Object();
    Object currentState;
    protected final TaskExecutor taskExecutor;

    ConstraintTracker(Context context, TaskExecutor executor) {
        appContext = context.getApplicationContext();
        taskExecutor = executor;
    }

    public void addListener(ConstraintListener listener) {
        synchronized (lock) {
            if (listeners.add(listener)) {
                if (listeners.size() == 1) {
                    // The initial state is read only when the count goes from zero to one. Later
                    // listeners get the cached currentState at once.
                    currentState = getInitialState();
                    Log.d(TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), currentState));
                    startTracking();
                }
                listener.onStateChanged(currentState);
            }
        }
    }

    /** Reads the state handed to the first listener when tracking starts. */
    public abstract Object getInitialState();

    public void removeListener(ConstraintListener listener) {
        synchronized (lock) {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(Object newState) {
        synchronized (lock) {
            Object previous = currentState;
            // The identity check comes first, then equals. A null previous with a non-null new
            // value counts as a change, and so does a non-null previous with a null new value,
            // because equals(null) is false.
            if (previous != newState) {
                if (previous == null || !previous.equals(newState)) {
                    currentState = newState;
                    // The snapshot is taken under the lock, so the listeners notified are the ones
                    // registered at this call, even if the set changes before the runnable runs.
                    final List copy = new ArrayList(listeners);
                    taskExecutor.getExecutor().execute(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            // The runnable reads currentState when it runs, not newState. If
                            // another setState lands first, these listeners see the newer value.
                            Iterator it = copy.iterator();
                            while (it.hasNext()) {
                                ((ConstraintListener) it.next()).onStateChanged(currentState);
                            }
                        }
                    });
                }
            }
        }
    }

    public abstract void startTracking();

    public abstract void stopTracking();
}
