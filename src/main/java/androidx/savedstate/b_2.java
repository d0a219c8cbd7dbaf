package androidx.savedstate;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;

/**
 * Restores the saved state registry of its owner.
 */
public final class b_2 {

    public final c_2 a;

    public final a_2 b;

    public b_2(c_2 owner) {
        a = owner;
        b = new a_2();
    }

    /**
     * Restores the state of the registry. Must be called while the owner's
     * lifecycle is still in its initial state.
     *
     * @param savedState The previously saved state, or {@code null}.
     * @throws IllegalStateException if the lifecycle isn't in its initial state or
     *                               the registry was already restored.
     */
    public void a(Bundle savedState) {
        c_2 owner = a;
        h_2 lifecycle = ((ComponentActivity) owner).d;
        // The state check runs before any observer is attached, so a call made too late changes
        // nothing.
        if (lifecycle.b != d_2.c_2.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }

        lifecycle.a(new Recreator(owner));
        a_2 registry = b;
        if (registry.c) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        // A null savedState leaves registry.b as it was; the registry is still marked restored
        // below.
        if (savedState != null) {
            registry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.a(new SavedStateRegistry$1(registry));
        // The flag is set last, so a second call fails at the check above.
        registry.c = true;
    }
}
