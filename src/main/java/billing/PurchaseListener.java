/*
 * ReceiverState calls onPurchasesUpdated with parsed purchases only for code 0, and with null
 * otherwise.
 */
package billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives purchases from a purchase query or from the PURCHASES_UPDATED broadcast. The list may
 * be null when the code is not 0.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(ResponseResult result, List<Purchase> purchases);
}
