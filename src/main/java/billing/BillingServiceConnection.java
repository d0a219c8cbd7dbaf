/*
 * onServiceConnected turns the binder into the service interface and runs up to three
 * isBillingSupported queries. Only after those does it take lock to apply the outcome to the
 * client fields. onServiceDisconnected resets those fields without any report. cancelled and
 * listener are shared with the cancelling side, and both are read under lock.
 */
package billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.InAppBillingService;

import log.BillingLog;

/**
 * Once bound, asks the service what it supports, sets the client's state and flags, and reports
 * setup to the listener unless endConnection cancelled it. Runs on the main thread.
 */
public final class BillingServiceConnection implements ServiceConnection {
    public final Object lock = new Object();
    public final BillingClientImpl client;
    public SetupFinishedListener listener;
    public boolean cancelled;

    public BillingServiceConnection(BillingClientImpl client, SetupFinishedListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        BillingLog.verbose("BillingClient", "Billing service connected.");
        final InAppBillingService service = InAppBillingService.asInterface(binder);
        // 3 (billing unavailable) unless the service answers.
        int code = 3;
        // A null service skips the queries and reports code 3, with h and m left as they were.
        if (service != null) {
            final String packageName = client.e.getPackageName();
            try {
                code = service.isBillingSupported(3, packageName, "inapp");
                // Both flags need the inapp answer 0 first. For example, inapp 0 and subs 3 give
                // code 0 with h false, while inapp 3 makes h and m false without asking the
                // service again.
                client.h = code == 0 && service.isBillingSupported(3, packageName, "subs") == 0;
                client.m = code == 0 && service.isBillingSupported(9, packageName, "inapp") == 0;
            } catch (RemoteException exception) {
                BillingLog.warn("BillingClient", "Billing service did not answer: " + exception);
                // -1 is reported when a query throws, and f becomes null and a becomes 0, as for
                // any non-zero code.
                code = -1;
            }
        }
        final SetupFinishedListener setupListener;
        synchronized (lock) {
            // A cancelled setup returns before f and a change and reports nothing.
            if (cancelled) {
                return;
            }
            client.f = code == 0 ? service : null;
            client.a = code == 0 ? 2 : 0;
            setupListener = listener;
        }
        if (setupListener != null) {
            // The listener is called after the lock has been released.
            setupListener.onSetupFinished(ResponseResult.of(code));
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        BillingLog.warn("BillingClient", "Billing service disconnected.");
        client.f = null;
        client.a = 0;
    }
}
