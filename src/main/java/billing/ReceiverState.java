/*
 * onReceive reads the broadcast extras and wraps the code with ResponseResult.of. It then passes
 * that result, with the purchases parsed by Purchase.fromBundle, to the listener fixed at
 * construction.
 */
package billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;

/**
 * Turns the PURCHASES_UPDATED broadcast (RESPONSE_CODE plus the purchase data and signature
 * lists) into onPurchasesUpdated. registered tracks whether it is registered.
 */
public final class ReceiverState extends BroadcastReceiver {
    public final BillingBroadcastManager manager;
    public final PurchaseListener listener;
    public boolean registered;

    public ReceiverState(BillingBroadcastManager manager, PurchaseListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // Missing extras or a missing RESPONSE_CODE both count as 6. Purchases are parsed only
        // when the code is 0.
        final int code = extras == null ? 6 : extras.getInt("RESPONSE_CODE", 6);
        listener.onPurchasesUpdated(ResponseResult.of(code), code == 0 ? Purchase.fromBundle(extras) : null);
    }
}
