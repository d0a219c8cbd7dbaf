package androidx.lifecycle;

/**
 * Stand-in for androidx.arch.core.executor.TaskExecutor: only the main-thread check is used.
 */
public abstract class k_2 {

    /**
     * Whether the calling thread is the main thread. Subclasses that can tell override this.
     *
     * @throws UnsupportedOperationException if not overridden.
     */
    public boolean h() {
        throw new UnsupportedOperationException();
    }
}
