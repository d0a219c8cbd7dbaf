package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

import app.holder.ViewModelSingleton;

/**
 * Stand-in for androidx.lifecycle.LifecycleRegistry: holds the owner's current state and its
 * observers. No events are dispatched; the observers added here have nothing to react to.
 */
public class h_2 extends d_2 {

    public final List<Object> a = new ArrayList<>();

    /** Current state; the owner moves it on. */
    public d_2.c_2 b = d_2.c_2.INITIALIZED;

    /**
     * Adds an observer.
     *
     * @throws IllegalStateException if called off the main thread.
     */
    public void a(Object observer) {
        if (!ViewModelSingleton.getInstance().h()) {
            throw new IllegalStateException("Method addObserver must be called on the main thread");
        }
        a.add(observer);
    }
}
