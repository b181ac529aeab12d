package app.constraints;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
    private final Tracker tracker = new Tracker(RuntimeEnvironment.getApplication(), () -> queued::add);

    static class Tracker extends ConstraintTracker {
        Object state = "idle";
        int reads;
        int starts;
        int stops;

        Tracker(Context context, h0.a_2 executor) {
            super(context, executor);
        }

        @Override
        public Object b() {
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

    private b0.a_2 listener(String name) {
        return state -> heard.add(name + ":" + state);
    }

    private void runQueued() {
        for (Runnable runnable : queued) {
            runnable.run();
        }
        queued.clear();
    }

    @Test
    public void listenersHearTheStateAndItsChangesInOrder() {
        b0.a_2 first = listener("first");
        b0.a_2 second = listener("second");
        tracker.addListener(first);
        tracker.state = "busy";
        tracker.addListener(second);
        assertEquals(List.of("first:idle", "second:idle"), heard);
        assertEquals(1, tracker.reads);
        assertEquals(1, tracker.starts);

        heard.clear();
        tracker.setState("charging");
        assertEquals(List.of(), heard);
        runQueued();
        assertEquals(List.of("first:charging", "second:charging"), heard);

        tracker.removeListener(first);
        tracker.removeListener(second);
        assertEquals(1, tracker.stops);
    }

    @Test
    public void unchangedStatesAndUnknownRemovalsDoNothing() {
        b0.a_2 only = listener("only");
        tracker.addListener(only);
        tracker.addListener(only);
        tracker.setState(new String("idle"));
        assertEquals(0, queued.size());
        assertEquals(List.of("only:idle"), heard);

        tracker.removeListener(listener("stranger"));
        assertEquals(0, tracker.stops);
        tracker.removeListener(only);
        assertEquals(1, tracker.stops);
        tracker.removeListener(only);
        assertEquals(1, tracker.stops);
    }
}
