// Stand-in for the constraint listener that a ConstraintTracker's caller registers.
package b0;

public interface ConstraintListener {
    /** Receives the tracked state. */
    void onStateChanged(Object state);
}
