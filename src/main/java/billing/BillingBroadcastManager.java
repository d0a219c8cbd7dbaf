/*
 * Wraps a receiver state built around a PurchaseListener and unregisters it from the context given
 * at construction. unregister calls unregisterReceiver only while the state says registered, so a
 * second call logs a warning instead of throwing.
 */
package billing;

import android.content.Context;

import log.BillingLog;

public final class BillingBroadcastManager {
    public final Context context;
    public final ReceiverState receiver;

    public BillingBroadcastManager(Context context, PurchaseListener purchaseListener) {
        this.context = context;
        this.receiver = new ReceiverState(this, purchaseListener);
    }

    public final void unregister() {
        ReceiverState receiverState = this.receiver;
        Context context = this.context;
        if (receiverState.registered) {
            context.unregisterReceiver(receiverState.manager.receiver);
            receiverState.registered = false;
            return;
        }
        BillingLog.warn("BillingBroadcastManager", "Receiver is not registered.");
    }
}
