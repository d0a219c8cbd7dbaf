/*
 * call builds ITEM_ID_LIST from the entries, queries the service for skuType and turns each
 * DETAILS_LIST string into SkuDetails. Any thrown exception reduces the outcome to code 6. The
 * result is posted to the main looper, so the listener runs on the main thread, and the list is
 * handed over only with code 0.
 */
package billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import log.BillingLog;

/**
 * Asks the service for the details of the given SKUs on the client's executor and hands the answer
 * to the listener on the main thread. A cancelled (timed out) query reports nothing; its
 * TimeoutTask does.
 */
public final class SkuDetailsCallable implements Callable {
    public final BillingClientImpl client;
    public final String skuType;
    public final List<SkuEntry> entries;
    public final SkuDetailsListener listener;

    public SkuDetailsCallable(BillingClientImpl client, String skuType, List<SkuEntry> entries, SkuDetailsListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public final Object call() {
        final ArrayList<SkuDetails> details = new ArrayList<>();
        int code;
        try {
            // Ids keep the order of entries, and duplicates are sent as given.
            final ArrayList<String> ids = new ArrayList<>();
            for (SkuEntry entry : entries) {
                ids.add(entry.sku);
            }
            final Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", ids);
            final Bundle reply = client.f.getSkuDetails(3, client.e.getPackageName(), skuType, query);
            // A reply without RESPONSE_CODE counts as 6.
            code = reply.getInt("RESPONSE_CODE", 6);
            final ArrayList<String> list = reply.getStringArrayList("DETAILS_LIST");
            // Code 0 without DETAILS_LIST is treated as 6. A non-zero code is passed on and any
            // list is ignored.
            if (code == 0 && list == null) {
                code = 6;
            } else if (code == 0) {
                for (String json : list) {
                    details.add(new SkuDetails(json));
                }
            }
        } catch (Exception exception) {
            // RemoteException, a malformed entry, or a service dropped by endConnection meanwhile.
            BillingLog.warn("BillingClient", "Details query failed: " + exception);
            // An exception from a single JSON string discards every detail already parsed, because
            // the answer below is null unless the code is 0.
            code = 6;
        }
        if (!Thread.currentThread().isInterrupted()) {
            final ResponseResult result = ResponseResult.of(code);
            final List<SkuDetails> answer = code == 0 ? details : null;
            // A new Handler on the main looper is made per call. result and answer are final, so
            // the lambda can read them after call has returned.
            new Handler(Looper.getMainLooper()).post(() -> listener.onSkuDetailsResponse(result, answer));
        }
        return null;
    }
}
