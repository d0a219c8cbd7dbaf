// Stands in for the billing client library's client implementation: connection state and flags
// (BillingHelper binds the service), the purchase query, calls on its executor with a timeout,
// and the purchase flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import billing.BillingBroadcastManager;
import billing.BillingConstants;
import billing.BillingServiceConnection;
import billing.BillingThreadFactory;
import billing.BuyIntentCallable;
import billing.FlowParams;
import billing.PurchaseListener;
import billing.ResponseResult;
import log.BillingLog;

public class BillingClientImpl extends BillingClient {

    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int a;

    /** Sent to the service as the bind extra "playBillingLibraryVersion". */
    public final String b;

    public final BillingBroadcastManager d;
    public final Context e;

    /** The bound service; null until setup succeeds. */
    public InAppBillingService f;

    public BillingServiceConnection g;

    /** Subscriptions supported. */
    public boolean h;

    /** Acknowledge supported. */
    public boolean m;

    public ExecutorService t_3;

    public BillingClientImpl(String version, Context context, PurchaseListener listener) {
        this.e = context.getApplicationContext();
        this.b = version;
        this.d = new BillingBroadcastManager(this.e, listener);
    }

    @Override
    public boolean a() {
        return a == 2 && f != null && g != null;
    }

    /**
     * Asks the service for a buy intent and starts it. The service reports the outcome through the
     * PURCHASES_UPDATED broadcast; a flow that cannot start returns its code.
     */
    @Override
    public ResponseResult b(Activity activity, FlowParams params) {
        if (!a()) {
            return BillingConstants.SERVICE_DISCONNECTED;
        }
        final SkuDetails details = params.skuDetails.get(0);
        final Bundle extras = new Bundle();
        extras.putString("oldSku", params.oldSku);
        extras.putString("purchaseToken", params.purchaseToken);
        try {
            final Bundle reply = (Bundle) new BuyIntentCallable(this, 6, details, details.getType(), params, extras).call();
            final int code = reply.getInt("RESPONSE_CODE", 6);
            final PendingIntent buyIntent = code == 0 ? reply.getParcelable("BUY_INTENT") : null;
            if (buyIntent == null) {
                BillingLog.warn("BillingClient", "No buy intent for " + details.getSku() + ", code " + code);
                return ResponseResult.of(code == 0 ? 6 : code);
            }
            // Starts the buy intent straight from the caller's activity, unlike the library, which
            // routes it through its own proxy activity that receives the result.
            activity.startIntentSender(buyIntent.getIntentSender(), null, 0, 0, 0);
            return BillingConstants.OK;
        } catch (Exception exception) {
            BillingLog.warn("BillingClient", "Purchase flow failed: " + exception);
            return BillingConstants.SERVICE_DISCONNECTED;
        }
    }

    @Override
    public Purchase.PurchasesResult c(String skuType) {
        final Purchase.PurchasesResult result = new Purchase.PurchasesResult();
        if (!a()) {
            result.b = BillingConstants.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty(skuType)) {
            BillingLog.warn("BillingClient", "Please provide a valid SKU type.");
            result.b = BillingConstants.EMPTY_SKU_TYPE;
        } else {
            try {
                // One query at API version 3 with no continuation token, so only the first page of
                // purchases comes back; the library keeps asking while the reply carries
                // INAPP_CONTINUATION_TOKEN.
                final Bundle reply = f.getPurchases(3, e.getPackageName(), skuType);
                result.b = ResponseResult.of(reply.getInt("RESPONSE_CODE", 6));
                if (result.b.code == 0) {
                    result.a = Purchase.fromBundle(reply);
                }
            } catch (Exception exception) {
                BillingLog.warn("BillingClient", "Purchase query failed: " + exception);
                result.b = BillingConstants.SERVICE_DISCONNECTED;
            }
        }
        return result;
    }

    /** Why a call could not run: disconnected or closed, else an internal error. */
    public ResponseResult d() {
        return a == 0 || a == 3 ? BillingConstants.SERVICE_DISCONNECTED : BillingConstants.INTERNAL_ERROR;
    }

    /**
     * Runs the callable on the executor. If it has not finished after timeoutMs, it is cancelled
     * and onTimeout runs on the main thread. Returns null if it could not be submitted.
     */
    public Future<?> g(Callable<?> callable, long timeoutMs, final Runnable onTimeout) {
        try {
            if (t_3 == null) {
                t_3 = Executors.newSingleThreadExecutor(new BillingThreadFactory(this));
            }
            final Future<?> future = t_3.submit(callable);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    BillingLog.warn("BillingClient", "Billing call timed out after " + timeoutMs + " ms.");
                    onTimeout.run();
                }
            }, timeoutMs);
            return future;
        } catch (Exception exception) {
            BillingLog.warn("BillingClient", "Could not run billing call: " + exception);
            return null;
        }
    }
}
