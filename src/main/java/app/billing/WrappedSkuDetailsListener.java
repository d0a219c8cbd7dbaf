/*
 * Forwards SKU detail results to the caller's listener. Then, on code 0, it caches each SkuDetails
 * in the helper's map under b(), and a later entry replaces an earlier one with the same key.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import billing.ResponseResult;
import billing.SkuDetailsListener;

public final class WrappedSkuDetailsListener implements SkuDetailsListener {

    public final BillingHelper manager;
    public final SkuDetailsListener listener;

    public WrappedSkuDetailsListener(BillingHelper manager, SkuDetailsListener listener) {

        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onSkuDetailsResponse(ResponseResult responseCode, List list) {

        // The caller is told first, so a purchase flow started synchronously from that callback
        // will not yet find these SKUs.
        listener.onSkuDetailsResponse(responseCode, list);

        if (responseCode
                .code == 0) {

            for (SkuDetails details : (List<SkuDetails>) list) {

                manager
                        .skuDetailsMap
                        .put(details
                                .b(), details);
            }
        }
    }
}
