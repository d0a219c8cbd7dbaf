/*
 * The Builder collects the SKU details and, when replacing a purchase, the old SKU and token.
 * build copies them into final fields.
 */
package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/**
 * What to buy: the SKU details, plus the old SKU and its purchase token when replacing a purchase.
 */
public final class FlowParams {
    public final ArrayList<SkuDetails> skuDetails;
    public final String oldSku;
    public final String purchaseToken;

    /**
     * Later changes to the builder's fields do not reach a built FlowParams, but skuDetails is the
     * same list object.
     */
    FlowParams(Builder builder) {
        this.skuDetails = builder.skuDetails;
        this.oldSku = builder.oldSku;
        this.purchaseToken = builder.purchaseToken;
    }

    public static class Builder {
        public ArrayList<SkuDetails> skuDetails;
        public String oldSku;
        public String purchaseToken;

        public FlowParams build() {
            return new FlowParams(this);
        }
    }
}
