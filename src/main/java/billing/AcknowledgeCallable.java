/*
 * Runs as a Callable that sends one purchase acknowledgement to client.f and returns null. It
 * passes 9, the package name from client.e and params.purchaseToken.
 */
package billing;

import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;

import java.util.concurrent.Callable;

/**
 * Acknowledges one purchase on the client's executor. The answer is dropped: the app's
 * AcknowledgeListener takes no result.
 */
public final class AcknowledgeCallable implements Callable {
    public final BillingClientImpl client;
    public final AcknowledgeParams params;
    public final AcknowledgeListener listener;
    public final int kind;

    public AcknowledgeCallable(BillingClientImpl client, AcknowledgeParams params, AcknowledgeListener listener, int kind) {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final Object call() throws RemoteException {
        // A RemoteException from the service is not caught here and propagates out of call.
        client.f.acknowledgePurchase(9, client.e.getPackageName(), params.purchaseToken);
        return null;
    }
}
