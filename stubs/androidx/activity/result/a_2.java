package androidx.activity.result;

import android.content.Intent;

/**
 * Stand-in for androidx.activity.result.ActivityResult: the result code and data Intent a
 * started activity returned.
 */
public final class a_2 {

    /** Result code, e.g. {@code Activity.RESULT_OK} (-1). */
    public final int a;

    /** Data Intent, or {@code null}. */
    public final Intent b;

    public a_2(int resultCode, Intent data) {
        a = resultCode;
        b = data;
    }
}
