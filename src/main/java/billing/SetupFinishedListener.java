/*
 * BillingServiceConnection calls it with the support code after binding, unless setup was
 * cancelled.
 */
package billing;

/**
 * Receives the result of binding to the billing service.
 */
public interface SetupFinishedListener {
    void onSetupFinished(ResponseResult result);
}
