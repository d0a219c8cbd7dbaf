package app.holder;

import androidx.lifecycle.k_2;

/**
 * Lazily created singleton that forwards to a default delegate.
 */
public class ViewModelSingleton extends k_2 {
    public static volatile ViewModelSingleton instance;
    public k_2 delegate = new DefaultDelegate();

    public static ViewModelSingleton getInstance() {
        // Once the instance exists, this path returns it without taking the lock.
        if (instance != null) {
            return instance;
        }
        synchronized (ViewModelSingleton.class) {
            // Re-checked under the lock so two racing first calls still create only one instance.
            if (instance == null) {
                instance = new ViewModelSingleton();
            }
        }
        return instance;
    }

    @Override
    public boolean h() {
        return delegate.h();
    }
}
