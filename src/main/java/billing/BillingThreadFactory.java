/*
 * Takes each thread from the platform default factory and names it with the PlayBillingLibrary-
 * prefix plus a counter starting at 1, so the first thread ends in -1 and the next in -2.
 * getAndIncrement keeps the numbers distinct when threads are created concurrently.
 */
package billing;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory;
    public final AtomicInteger threadCount;

    public BillingThreadFactory(BillingClientImpl client) {
        this.defaultFactory = Executors.defaultThreadFactory();
        this.threadCount = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(runnable);
        int andIncrement = this.threadCount.getAndIncrement();
        newThread.setName(new StringBuilder(30).append("PlayBillingLibrary-").append(andIncrement).toString());
        return newThread;
    }
}
