/*
 * Carries one of two jobs, chosen by the constructor used. Mode 0 starts a purchase flow that
 * replaces an earlier purchase. Mode 1 queries SKU details of one type and caches them through
 * WrappedSkuDetailsListener. The shared fields change meaning with the mode, so read data, extra
 * and sku as the matching constructor stored them.
 */
package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import billing.BillingConstants;
import billing.FlowParams;
import billing.ResponseResult;
import billing.SkuDetailsCallable;
import billing.SkuDetailsListener;
import billing.SkuEntry;
import billing.TimeoutTask;
import log.BillingLog;

public final class SkuDetailsTask implements Runnable {

    /**
     * In mode 0 this holds the second String argument; in mode 1 it holds the SKU id list.
     */
    public final Object data;
    /**
     * In mode 0 this holds the old Purchase; in mode 1 it holds the caller's SkuDetailsListener.
     */
    public final Object extra;
    /**
     * In mode 0 this is the SKU to buy; in mode 1 it is the SKU type for the query.
     */
    public final String sku;
    public final int mode;
    public final BillingHelper manager;

    public SkuDetailsTask(
            final BillingHelper manager,
            final String sku,
            final String token,
            final Purchase oldPurchase) {

        mode = 0;

        this.manager = manager;

        this.sku = sku;
        data = token;
        extra = oldPurchase;
    }

    public SkuDetailsTask(
            final BillingHelper manager,
            final List<String> skuList,
            final String type,
            final SkuDetailsListener listener) {

        mode = 1;

        this.manager = manager;

        data = skuList;
        sku = type;
        extra = listener;
    }

    @Override
    public final void run() {

        switch (mode) {

            case 0:

                final FlowParams.Builder builder = new FlowParams.Builder();

                final SkuDetails query = Objects.requireNonNull(manager
                        .skuDetailsMap
                        .get(sku));

                final ArrayList<SkuDetails> detailsList = new ArrayList<>();
                detailsList.add(query);
                builder.skuDetails = detailsList;

                // The purchase token comes from the old purchase, while the constructor's token
                // argument becomes oldSku.
                final String purchaseToken = ((Purchase) extra)
                        .a();

                builder.oldSku = (String) data;
                builder.purchaseToken = purchaseToken;

                final FlowParams flow = builder.build();

                manager
                        .billingClient
                        .b(manager.activity, flow);

                break;

            default:

                // The copy keeps later changes to the caller's list out of the query.
                final ArrayList<String> skuList = new ArrayList<>((List<String>) data);

                final BillingClient billingClient = manager.billingClient;

                // A null type throws before the connection check. An empty type yields
                // EMPTY_SKU_TYPE only when a() is true; for example, an empty string on a
                // disconnected client reports SERVICE_DISCONNECTED.
                if (sku == null) {

                    throw new IllegalArgumentException("SKU type must be set");
                }

                final WrappedSkuDetailsListener wrapped =
                        new WrappedSkuDetailsListener(manager, (SkuDetailsListener) extra);

                final BillingClientImpl client = (BillingClientImpl) billingClient;

                ResponseResult result;

                if (!client.a()) {

                    result = BillingConstants.SERVICE_DISCONNECTED;

                } else if (TextUtils.isEmpty(sku)) {

                    BillingLog.warn("BillingClient", "Please fix the input params. SKU type can't be empty.");
                    result = BillingConstants.EMPTY_SKU_TYPE;

                } else {

                    final ArrayList<SkuEntry> entries = new ArrayList<>();

                    // Any empty SKU string throws and nothing is submitted, while an empty list
                    // still submits a query with no entries.
                    for (String s : skuList) {

                        if (TextUtils.isEmpty(s)) {

                            throw new IllegalArgumentException("SKU must be set.");
                        }

                        entries.add(new SkuEntry(s));
                    }

                    // A running query reports its result through the listener itself
                    if (client.g(new SkuDetailsCallable(client, sku, entries, wrapped), 30000L,
                            new TimeoutTask(wrapped, 1)) != null) {

                        return;
                    }

                    result = client.d();
                }

                // Every path that submits no query ends here with a null list, so the caller's
                // listener still gets a result.
                wrapped.onSkuDetailsResponse(result, null);
        }
    }
}
