package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle.LifecycleOwner: a marker, no members are called.
 */
public interface g_2 {
}
