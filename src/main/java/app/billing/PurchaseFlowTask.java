/*
 * Starts a purchase flow for one SKU whose details are cached in the helper's skuDetailsMap, by
 * passing the activity and a one-item FlowParams to billingClient.b.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Objects;

import billing.FlowParams;

public final class PurchaseFlowTask implements Runnable {

    public final BillingHelper manager;
    public final String sku;

    public PurchaseFlowTask(BillingHelper manager, String sku) {

        this.manager = manager;
        this.sku = sku;
    }

    @Override
    public final void run() {

        final FlowParams.Builder builder = new FlowParams.Builder();

        // Throws NullPointerException if no query has cached this SKU yet.
        final SkuDetails query = Objects.requireNonNull(manager
                .skuDetailsMap
                .get(sku));

        final ArrayList<SkuDetails> detailsList = new ArrayList<>();
        detailsList.add(query);
        builder.skuDetails = detailsList;

        final FlowParams flow = builder.build();

        manager
                .billingClient
                .b(manager.activity, flow);
    }
}
