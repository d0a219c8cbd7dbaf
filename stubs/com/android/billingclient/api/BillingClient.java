// Stands in for the billing client library's BillingClient: only the three calls the app makes.
package com.android.billingclient.api;

import android.app.Activity;

import billing.FlowParams;
import billing.ResponseResult;

public abstract class BillingClient {

    /** Whether setup has succeeded and the client can take calls. */
    public abstract boolean a();

    /** Starts buying what the params name. */
    public abstract ResponseResult b(Activity activity, FlowParams params);

    /** The purchases the user owns of one type, "inapp" or "subs". */
    public abstract Purchase.PurchasesResult c(String skuType);
}
