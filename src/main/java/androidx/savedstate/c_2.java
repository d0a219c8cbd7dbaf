package androidx.savedstate;

import androidx.lifecycle.g_2;

/**
 * b_2 casts its owner to ComponentActivity, so any owner given to b_2 must also be one.
 */
public interface c_2 extends g_2 {
}
