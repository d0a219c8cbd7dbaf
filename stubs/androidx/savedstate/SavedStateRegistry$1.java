package androidx.savedstate;

/**
 * Stand-in for the lifecycle observer androidx.savedstate.SavedStateRegistry adds to its
 * owner. The library one allows or forbids saving state as the owner starts and stops; a_2
 * keeps no such flag, so this observer does nothing.
 */
public final class SavedStateRegistry$1 {

    public SavedStateRegistry$1(a_2 registry) {
    }
}
