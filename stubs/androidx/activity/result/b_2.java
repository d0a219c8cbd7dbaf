package androidx.activity.result;

/**
 * Stand-in for androidx.activity.result.ActivityResultCallback: receives an activity result.
 */
public interface b_2<O> {

    void a(O result);
}
