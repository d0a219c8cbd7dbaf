/*
 * AcknowledgeCallable sends purchaseToken to the service exactly as stored.
 */
package billing;

/**
 * The purchase to acknowledge.
 */
public final class AcknowledgeParams {
    public String purchaseToken;
}
