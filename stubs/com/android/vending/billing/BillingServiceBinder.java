// Stands in for the store app's (com.android.vending) in-app billing service, answering as for a
// user who bought nothing: setup succeeds, purchase queries answer OK with no purchases, details
// and buy requests answer 4 (item unavailable). Only a test's addPurchase call adds a purchase.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.billingclient.api.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Holds added purchases in three lists kept aligned by index: getPurchases picks entries whose
 * type matches exactly, and acknowledgePurchase scans their JSON for the token; synchronized
 * methods keep queries from racing addPurchase.
 */
public final class BillingServiceBinder extends Binder implements InAppBillingService {
    private final ArrayList<String> types = new ArrayList<>();
    private final ArrayList<String> data = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public BillingServiceBinder() {
        attachInterface(this, DESCRIPTOR);
    }

    /** For tests: report this purchase (JSON and signature) in queries of its type ("inapp" or "subs"). */
    public synchronized void addPurchase(String type, String json, String signature) {
        types.add(type);
        data.add(json);
        signatures.add(signature);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores its arguments and reports support for any version and type, unlike the Play
        // Store.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return unavailable();
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type) {
        final ArrayList<String> owned = new ArrayList<>();
        final ArrayList<String> ownedSignatures = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).equals(type)) {
                owned.add(data.get(i));
                ownedSignatures.add(signatures.get(i));
            }
        }
        final Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
        return reply;
    }

    @Override
    public Bundle d(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extras) {
        return unavailable();
    }

    /** 0 for the token of an added purchase, else 8 (item not owned). */
    @Override
    public synchronized int acknowledgePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String json : data) {
            try {
                if (new JSONObject(json).optString("purchaseToken").equals(purchaseToken)) {
                    return 0;
                }
            } catch (JSONException ignored) {
                // Not a purchase this store can match.
            }
        }
        return 8;
    }

    // No item is on sale, so no prices are made up and nothing can be bought.
    private static Bundle unavailable() {
        final Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 4);
        return reply;
    }
}
