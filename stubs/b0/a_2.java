// Stand-in for the constraint listener that a ConstraintTracker's caller registers.
package b0;

public interface a_2 {
    /** Receives the tracked state. */
    void a(Object state);
}
