// Stands in for the in-app billing service interface the billing client library talks to: only
// the calls the app's billing code makes. There is no cross-process proxy, so only a service in
// this process (a Binder that attached itself under DESCRIPTOR) answers.
package com.android.billingclient.api;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface InAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** The service behind the binder, or null if there is none in this process. */
    static InAppBillingService asInterface(IBinder binder) {
        final IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof InAppBillingService ? (InAppBillingService) local : null;
    }

    /** 0 if the service supports this API version for the type ("inapp" or "subs"). */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE and, when 0, DETAILS_LIST (JSON strings) for the ITEM_ID_LIST in skus. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    /** RESPONSE_CODE and, when 0, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    /** The buy-intent bundle: RESPONSE_CODE and, when 0, the BUY_INTENT PendingIntent. */
    Bundle d(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extras) throws RemoteException;

    /** 0 once the purchase with this token is acknowledged. */
    int acknowledgePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
