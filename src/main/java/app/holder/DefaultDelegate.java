package app.holder;

import android.os.Looper;

import androidx.lifecycle.k_2;

/**
 * Default delegate of {@link ViewModelSingleton}: answers the main-thread check from the main
 * looper.
 */
public class DefaultDelegate extends k_2 {

    @Override
    public boolean h() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
