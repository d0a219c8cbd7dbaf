/*
 * Carries a response code, a debug message and a SkuDetails list in final fields; the list is the
 * caller's own reference.
 */
package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public final class SkuDetailsResponse {
    public final int responseCode;
    public final String debugMessage;
    public final List<SkuDetails> skuDetailsList;

    public SkuDetailsResponse(int i, String str, List<SkuDetails> list) {
        this.responseCode = i;
        this.debugMessage = str;
        this.skuDetailsList = list;
    }
}
