// Stands in for the billing client library's SkuDetails: one item's details JSON as the billing
// service gives it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** The SKU, as getSku. */
    public String b() {
        return getSku();
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    /** "inapp" or "subs". */
    public String getType() {
        return json.optString("type");
    }
}
