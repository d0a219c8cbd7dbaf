package androidx.savedstate;

/**
 * Stand-in for androidx.savedstate.Recreator. The library one re-creates the classes saved
 * under "classes_to_restore" when its owner is created; this app registers none, so this
 * observer does nothing.
 */
public final class Recreator {

    public Recreator(c_2 owner) {
    }
}
