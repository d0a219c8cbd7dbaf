// Stands in for the billing client library's Purchase: a purchase's JSON, its signature and the
// parsed JSON, plus the result of a purchase query.
package com.android.billingclient.api;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import billing.ResponseResult;
import log.BillingLog;

public class Purchase {
    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String signature) throws JSONException {
        this.a = json;
        this.b = signature;
        this.c = new JSONObject(json);
    }

    /** The purchase token, or "" if the JSON has none. */
    public String a() {
        // Reads only purchaseToken, unlike the library's getPurchaseToken, which looks for a token
        // field first and falls back to purchaseToken.
        return c.optString("purchaseToken");
    }

    public String getSku() {
        return c.optString("productId");
    }

    /** The purchases in INAPP_PURCHASE_DATA_LIST / INAPP_DATA_SIGNATURE_LIST; entries that are not JSON are skipped. */
    public static List<Purchase> fromBundle(Bundle bundle) {
        final List<Purchase> purchases = new ArrayList<>();
        final List<String> data = bundle == null ? null : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        final List<String> signatures = bundle == null ? null : bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null || signatures == null) {
            return purchases;
        }
        for (int i = 0; i < data.size() && i < signatures.size(); i++) {
            try {
                purchases.add(new Purchase(data.get(i), signatures.get(i)));
            } catch (JSONException exception) {
                BillingLog.warn("BillingClient", "Skipping a purchase that is not JSON: " + exception);
            }
        }
        return purchases;
    }

    /** a is null unless b's code is 0. */
    public static class PurchasesResult {
        public List<Purchase> a;
        public ResponseResult b;
    }
}
