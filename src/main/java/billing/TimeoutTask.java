/*
 * run checks kind. For kind 1 only, it casts listener to SkuDetailsListener and passes the
 * SERVICE_TIMEOUT constant with no details.
 */
package billing;

/**
 * Runs on the main thread when a call on the client's executor took too long. Kind 1 tells a
 * SkuDetailsListener SERVICE_TIMEOUT; kind 2 (an acknowledge) has no listener method to call.
 */
public final class TimeoutTask implements Runnable {
    public final Object listener;
    public final int kind;

    public TimeoutTask(Object listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 1 returns without calling anything, so only kind 1 requires a
        // SkuDetailsListener.
        if (kind == 1) {
            ((SkuDetailsListener) listener).onSkuDetailsResponse(BillingConstants.SERVICE_TIMEOUT, null);
        }
    }
}
