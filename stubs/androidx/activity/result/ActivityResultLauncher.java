package androidx.activity.result;

/**
 * Stand-in for androidx.activity.result.ActivityResultLauncher: starts the activity whose
 * result goes to the callback it was registered with.
 */
public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
