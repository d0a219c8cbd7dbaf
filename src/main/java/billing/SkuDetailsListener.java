/*
 * SkuDetailsCallable calls it on the main thread, and TimeoutTask calls it with SERVICE_TIMEOUT
 * and null details.
 */
package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives the answer to a details query. The list is null unless the code is 0.
 */
public interface SkuDetailsListener {
    void onSkuDetailsResponse(ResponseResult result, List<SkuDetails> details);
}
