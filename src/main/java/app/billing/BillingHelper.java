/*
 * Wraps a billing client so an activity can connect, load owned purchases, buy a SKU whose details
 * are cached, and keep verified purchases in a shared list. The constructor connects with a
 * PurchaseTask, which notifies the BillingListener and then queries owned items. connect gives its
 * task to a setup listener that runs it only on a code-0 result. Purchase results pass through
 * onPurchasesUpdated, which verifies signatures, acknowledges unacknowledged purchases and appends
 * them to purchases. skuDetailsMap must be filled by a SkuDetailsTask query before
 * launchPurchaseFlow.
 */
package app.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import billing.AcknowledgeCallable;
import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingBroadcastManager;
import billing.BillingConstants;
import billing.BillingServiceConnection;
import billing.PurchaseListener;
import billing.ReceiverState;
import billing.ResponseResult;
import billing.SetupFinishedListener;
import billing.TimeoutTask;
import log.BillingLog;
import security.Security;

public class BillingHelper implements PurchaseListener, AcknowledgeListener {

    /**
     * The same list object is handed to BillingListener.onPurchasesUpdated, and PurchaseTask
     * clears it before a full refresh, so a listener that keeps the reference sees later changes.
     */
    public final List<Purchase> purchases = new ArrayList<>();

    /**
     * Keyed by SkuDetails.b() and filled by WrappedSkuDetailsListener after a successful query;
     * PurchaseFlowTask and SkuDetailsTask throw NullPointerException for a SKU that is missing
     * here.
     */
    public final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    public final Activity activity;
    public final BillingListener listener;

    /**
     * Set true by connect's setup listener on a code-0 result; once it is true, launchPurchaseFlow
     * and PurchaseTask run their work directly instead of calling connect.
     */
    public boolean connected;

    public BillingClient billingClient;

    public BillingHelper(Activity activity, BillingListener listener) {

        this.activity = activity;
        this.listener = listener;

        billingClient = new BillingClientImpl(null, activity, this);

        connect(new PurchaseTask(this, 0));
    }

    /**
     * Acts only when a() returns true, so a client whose a() is false keeps its reference.
     * Otherwise it unregisters the receiver, cancels and unbinds the service connection and shuts
     * down the executor, and the finally block sets state 3 whether or not a step threw.
     */
    public void endConnection() {

        final BillingClient client = billingClient;

        if (client != null && client.a()) {

            final BillingClientImpl impl = (BillingClientImpl) billingClient;

            try {

                impl.d.unregister();

                final BillingServiceConnection connection = impl.g;

                if (connection != null) {

                    synchronized (connection.lock) {

                        connection.listener = null;
                        connection.cancelled = true;
                    }
                }

                if (impl.g != null && impl.f != null) {

                    BillingLog.verbose("BillingClient", "Unbinding from service.");
                    impl.e.unbindService(impl.g);
                    impl.g = null;
                }

                impl.f = null;

                final ExecutorService executor = impl.t_3;

                if (executor != null) {

                    executor.shutdownNow();
                    impl.t_3 = null;
                }

            } catch (Exception exception) {

                BillingLog.warn("BillingClient",
                        "There was an exception while ending connection: " + exception);

            } finally {

                // 3 marks the client as closed
                impl.a = 3;
            }

            // Other methods here use billingClient without a null check, so they must not be
            // called after teardown.
            billingClient = null;
        }
    }

    /**
     * Runs at once if a setup already succeeded. Otherwise it connects first, and the flow starts
     * only on a code-0 setup result; any other result drops the purchase without notice.
     */
    public void launchPurchaseFlow(String sku) {

        final PurchaseFlowTask task = new PurchaseFlowTask(this, sku);

        if (connected) {

            task.run();
            return;
        }

        connect(task);
    }

    /**
     * Does nothing unless the code is 0. Each purchase whose signature verifies is appended to
     * purchases, and the whole accumulated list, not just this batch, goes to the listener, even
     * when nothing verified.
     */
    public void onPurchasesUpdated(ResponseResult responseCode, List<Purchase> purchases) {

        if (responseCode
                .code == 0) {

            for (Purchase purchase : purchases) {

                final String originalJson = purchase.a;
                final String signature = purchase.b;

                boolean verified = false;

                // An IOException counts as a failed check, so only that purchase is skipped and
                // the rest of the batch goes on.
                try {

                    verified = Security.verifyPurchase(originalJson, signature);

                } catch (IOException ignored) {

                    // Nothing to do in here
                }

                if (!verified) {

                    continue;
                }

                // A purchaseState of 4 gives 2, and any other value gives 1; a missing field
                // defaults to 1 and so also gives 1. For example, 0 becomes 1 and 4 becomes 2.
                final int purchaseState = purchase
                        .c
                        .optInt("purchaseState", 1) != 4 ? 1 : 2;

                // Only state 1 is acknowledged, yet verified purchases of either state are added
                // below.
                if (purchaseState == 1) {

                    // A missing acknowledged field defaults to true, so acknowledgement is tried
                    // only when the JSON explicitly says false.
                    if (!purchase
                            .c
                            .optBoolean("acknowledged", true)) {

                        final String token = purchase
                                .a();

                        // A null token throws out of the loop, so the rest of the batch and the
                        // listener call are skipped.
                        if (token == null) {

                            throw new IllegalArgumentException("Purchase token must be set");
                        }

                        final AcknowledgeParams params = new AcknowledgeParams();
                        params.purchaseToken = token;

                        // Submission happens only when a() is true, the token is non-empty and m
                        // is set; the AcknowledgeCallable and TimeoutTask report back to this
                        // helper, with a 30000 limit passed to g.
                        final BillingClientImpl client = (BillingClientImpl) billingClient;

                        // Acknowledge the purchase; the resulting codes are not used
                        if (!client.a()) {

                            final ResponseResult result = BillingConstants.SERVICE_DISCONNECTED;

                        } else if (TextUtils.isEmpty(params.purchaseToken)) {

                            BillingLog.warn("BillingClient", "Please provide a valid purchase token.");
                            final ResponseResult result = BillingConstants.EMPTY_PURCHASE_TOKEN;

                        } else if (!client.m) {

                            final ResponseResult result = BillingConstants.ACKNOWLEDGE_NOT_SUPPORTED;

                        } else if (client.g(new AcknowledgeCallable(client, params, this, 1), 30000L,
                                new TimeoutTask(this, 2)) == null) {

                            client.d();
                        }
                    }
                }

                this.purchases.add(purchase);
            }

            listener.onPurchasesUpdated(this.purchases);
        }
    }

    /**
     * Reports the setup result synchronously on every path except a successful bind, where only
     * the new BillingServiceConnection holds the listener and the method returns early. State
     * values: 1 while connecting, 3 once closed, 0 after a failed bind.
     */
    public final void connect(final Runnable runnable) {

        final BillingClient client = billingClient;

        final SetupFinishedListener setupListener = new SetupFinishedListener() {
            public void onSetupFinished(final ResponseResult responseCode) {

                if (responseCode
                        .code == 0) {

                    connected = true;

                    if (runnable != null) {

                        runnable.run();
                    }
                }
            }
        };

        final BillingClientImpl impl = (BillingClientImpl) client;

        ResponseResult result;

        if (impl.a()) {

            BillingLog.verbose("BillingClient", "Service connection is valid. No need to re-initialize.");
            result = BillingConstants.OK;

        } else {

            final int state = impl.a;

            // A second call during a pending connect does not attach its runnable to that connect;
            // it gets only the ALREADY_CONNECTING result below.
            if (state == 1) {

                BillingLog.warn("BillingClient", "Client is already in the process of connecting to billing service.");
                result = BillingConstants.ALREADY_CONNECTING;

            } else if (state == 3) {

                BillingLog.warn("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                result = BillingConstants.SERVICE_DISCONNECTED;

            } else {

                impl.a = 1;

                final BillingBroadcastManager broadcastManager = impl.d;
                final ReceiverState receiverState = broadcastManager.receiver;
                final Context context = broadcastManager.context;

                final IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                if (!receiverState.registered) {

                    context.registerReceiver(receiverState.manager.receiver, filter);
                    receiverState.registered = true;
                }

                BillingLog.verbose("BillingClient", "Starting in-app billing setup.");

                impl.g = new BillingServiceConnection(impl, setupListener);

                final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");

                // Only the first resolved service is used, and only if it is in the Play Store
                // package and has a class name; anything else falls through to the unavailable
                // result.
                final List<ResolveInfo> services = impl.e.getPackageManager().queryIntentServices(intent, 0);

                if (services != null && !services.isEmpty()) {

                    final ServiceInfo serviceInfo = services.get(0).serviceInfo;

                    if (serviceInfo != null) {

                        final String packageName = serviceInfo.packageName;
                        final String name = serviceInfo.name;

                        String message;

                        if ("com.android.vending".equals(packageName) && name != null) {

                            final ComponentName component = new ComponentName(packageName, name);

                            final Intent bindIntent = new Intent(intent);
                            bindIntent.setComponent(component);
                            bindIntent.putExtra("playBillingLibraryVersion", impl.b);

                            // 1 = Context.BIND_AUTO_CREATE
                            if (impl.e.bindService(bindIntent, impl.g, 1)) {

                                BillingLog.verbose("BillingClient", "Service was bonded successfully.");
                                return;
                            }

                            message = "Connection to Billing service is blocked.";

                        } else {

                            message = "The device doesn't have valid Play Store.";
                        }

                        BillingLog.warn("BillingClient", message);
                    }
                }

                // Resetting to 0 after a failed or impossible bind lets a later connect try again.
                impl.a = 0;

                BillingLog.verbose("BillingClient", "Billing service unavailable on device.");
                result = BillingConstants.BILLING_UNAVAILABLE;
            }
        }

        setupListener.onSetupFinished(result);
    }

    /**
     * onSetupFinished is called by PurchaseTask before owned purchases load; onPurchasesUpdated
     * receives the shared purchases list.
     */
    public interface BillingListener {

        void onSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
