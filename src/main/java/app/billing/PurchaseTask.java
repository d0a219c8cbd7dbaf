/*
 * Runs the helper's two startup steps. Mode 0 runs after a successful setup, tells the listener,
 * and then runs or connects for the next step. Any other mode loads owned in-app items, adds
 * subscription purchases when supported, and sends the combined result through onPurchasesUpdated.
 */
package app.billing;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;

import java.util.Objects;

import billing.BillingConstants;
import billing.ResponseResult;

public final class PurchaseTask implements Runnable {

    public final int mode;
    public final BillingHelper manager;

    public PurchaseTask(BillingHelper manager, int mode) {

        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0:

                manager.listener.onSetupFinished();

                PurchaseTask task = new PurchaseTask(manager, 1);

                // connect sets connected before it runs this task, so mode 1 normally runs right
                // away on the same thread.
                if (manager.connected) {

                    task.run();
                    return;
                }

                manager.connect(task);
                break;

            default:

                final Purchase.PurchasesResult inapp = manager
                        .billingClient
                        .c("inapp");

                final BillingClientImpl client = (BillingClientImpl) manager.billingClient;

                // Subscriptions are only queried when the client is ready and reports support for them
                final boolean subscriptionsSupported = (!client.a()
                        ? BillingConstants.SERVICE_DISCONNECTED
                        : client.h ? BillingConstants.OK : BillingConstants.FEATURE_NOT_SUPPORTED)
                        .code == 0;

                if (subscriptionsSupported) {

                    final Purchase.PurchasesResult subs = manager
                            .billingClient
                            .c("subs");

                    if (subs
                            .b
                            .code == 0) {

                        // Subscription purchases are appended to the in-app list, so 2 in-app
                        // purchases and 1 subscription give the helper 3. This merge happens
                        // before the in-app code is checked.
                        Objects.requireNonNull(inapp.a).addAll(Objects.requireNonNull(subs.a));
                    }
                }

                if (manager.billingClient != null) {

                    final ResponseResult responseCode = inapp
                            .b;

                    // Clearing first lets a refresh replace earlier purchases instead of
                    // duplicating them. A non-zero in-app code leaves the old list in place and
                    // delivers nothing, subscriptions included.
                    if (responseCode.code == 0) {

                        manager
                                .purchases
                                .clear();

                        manager
                                .onPurchasesUpdated(responseCode, inapp
                                        .a);
                    }
                }

                break;
        }
    }
}
