/*
 * Checks ConstraintTracker through a subclass that counts its getInitialState, startTracking and
 * stopTracking calls. Its executor only queues runnables, so each test decides when queued state
 * changes reach the listeners. Listeners record "name:state" strings in heard, which lets the
 * asserts check both what was delivered and the order.
 */
package app.constraints;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import b0.ConstraintListener;
import h0.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConstraintTrackerTest {
    private final List<Runnable> queued = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * The TaskExecutor lambda hands out queued::add as its Executor, so every delivery sits in
     * queued until runQueued runs it.
     */
    private final Tracker tracker = new Tracker(RuntimeEnvironment.getApplication(), () -> queued::add);

    static class Tracker extends ConstraintTracker {
        /**
         * Value returned by getInitialState; the tests change it to see when the tracker reads it.
         */
        Object state = "idle";
        int reads;
        int starts;
        int stops;

        Tracker(Context context, TaskExecutor executor) {
            super(context, executor);
        }

        @Override
        public Object getInitialState() {
            reads++;
            return state;
        }

        @Override
        public void startTracking() {
            starts++;
        }

        @Override
        public void stopTracking() {
            stops++;
        }
    }

    private ConstraintListener listener(String name) {
        return state -> heard.add(name + ":" + state);
    }

    private void runQueued() {
        for (Runnable runnable : queued) {
            runnable.run();
        }
        // Cleared after the loop, so a delivery is never run twice by a later call.
        queued.clear();
    }

    @Test
    public void listenersHearTheStateAndItsChangesInOrder() {
        ConstraintListener first = listener("first");
        ConstraintListener second = listener("second");
        tracker.addListener(first);
        // The state changes after the first add, yet the second listener still hears "idle", with
        // a single read and a single start. Later listeners therefore get the value read at the
        // first add.
        tracker.state = "busy";
        tracker.addListener(second);
        assertEquals(List.of("first:idle", "second:idle"), heard);
        assertEquals(1, tracker.reads);
        assertEquals(1, tracker.starts);

        heard.clear();
        tracker.setState("charging");
        // setState alone delivers nothing; the change arrives only once the queued runnables run,
        // in the order the listeners were added.
        assertEquals(List.of(), heard);
        runQueued();
        assertEquals(List.of("first:charging", "second:charging"), heard);

        tracker.removeListener(first);
        tracker.removeListener(second);
        // Tracking stops only once, when the last listener is removed.
        assertEquals(1, tracker.stops);
    }

    @Test
    public void unchangedStatesAndUnknownRemovalsDoNothing() {
        ConstraintListener only = listener("only");
        tracker.addListener(only);
        // The same listener added twice is told the state once.
        tracker.addListener(only);
        // new String gives a distinct object equal to "idle". Nothing is queued, so an equal state
        // counts as unchanged.
        tracker.setState(new String("idle"));
        assertEquals(0, queued.size());
        assertEquals(List.of("only:idle"), heard);

        // Removing a listener that was never added stops nothing, and removing the last one a
        // second time does not stop again.
        tracker.removeListener(listener("stranger"));
        assertEquals(0, tracker.stops);
        tracker.removeListener(only);
        assertEquals(1, tracker.stops);
        tracker.removeListener(only);
        assertEquals(1, tracker.stops);
    }
}
