package androidx.savedstate;

import android.os.Bundle;

/**
 * Stand-in for androidx.savedstate.SavedStateRegistry: only the restored state and the
 * restored flag are used.
 */
public final class a_2 {

    /** The restored state, or {@code null} when there was none. */
    public Bundle b;

    /** Set once the state has been restored. */
    public boolean c;
}
