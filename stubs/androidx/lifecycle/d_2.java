package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle.Lifecycle: only its state enum is used.
 */
public abstract class d_2 {

    /**
     * Lifecycle states, in the order the owner passes through them.
     */
    public enum c_2 {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED
    }
}
