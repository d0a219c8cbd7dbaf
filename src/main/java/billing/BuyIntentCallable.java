/*
 * Holds the arguments for one call to client.f.d so that the call runs wherever the Callable is
 * executed. Its return value becomes the Callable's result, and a RemoteException propagates to
 * whoever runs it.
 */
package billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public final class BuyIntentCallable implements Callable {
    public final int apiVersion;
    public final BillingClientImpl billingClient;
    public final Bundle extras;
    public final SkuDetails skuDetails;
    public final String skuType;

    public BuyIntentCallable(BillingClientImpl client, int i, SkuDetails skuDetails, String str, FlowParams flowParams, Bundle bundle) {
        this.billingClient = client;
        this.apiVersion = i;
        this.skuDetails = skuDetails;
        this.skuType = str;
        this.extras = bundle;
    }

    @Override
    public final Object call() throws RemoteException {
        BillingClientImpl client = this.billingClient;
        // The package name comes from client.e when call runs, not when the object is built, and
        // null is passed in the fifth position.
        return client.f.d(this.apiVersion, client.e.getPackageName(), this.skuDetails.b(), this.skuType, null, this.extras);
    }
}
