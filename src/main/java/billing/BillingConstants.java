/*
 * Builds response-code constants as ResponseResult objects, all in the static initializer, and
 * assigns each object's code right after creating it. The upper-case aliases at the end point at
 * chosen instances, so OK and ok are the very same object. The codes used are 0, -1, -2, -3, 3, 5
 * and 6.
 */
package billing;

/**
 * Each field is its own ResponseResult instance, and several share a value. Compare codes by
 * their code field, not by reference.
 */
public final class BillingConstants {
    /**
     * ACKNOWLEDGE_NOT_SUPPORTED and BILLING_UNAVAILABLE are billingUnavailable2 and
     * billingUnavailable3: both have code 3 but are distinct objects, so == between them is false
     * while comparing their codes gives true.
     */
    public static final ResponseResult billingUnavailable;
    public static final ResponseResult billingUnavailable2;
    public static final ResponseResult billingUnavailable3;
    public static final ResponseResult developerError;
    public static final ResponseResult developerError2;
    public static final ResponseResult developerError3;
    public static final ResponseResult featureNotSupported;
    public static final ResponseResult featureNotSupported2;
    /**
     * ALREADY_CONNECTING, EMPTY_SKU_TYPE and EMPTY_PURCHASE_TOKEN all carry code 5, so only the
     * reference tells which of them was returned.
     */
    public static final ResponseResult developerError4;
    public static final ResponseResult error;
    public static final ResponseResult ok;
    public static final ResponseResult serviceDisconnected;
    public static final ResponseResult serviceTimeout;
    /**
     * Only featureNotSupported3 has an alias, FEATURE_NOT_SUPPORTED; the other four -2 fields are
     * reachable only by their own names.
     */
    public static final ResponseResult featureNotSupported3;
    public static final ResponseResult featureNotSupported4;
    public static final ResponseResult featureNotSupported5;
    public static final ResponseResult developerError5;

    static {
        // Values by group: the three billingUnavailable fields get 3, the five developerError
        // fields 5, the five featureNotSupported fields -2, error 6, ok 0, serviceDisconnected -1
        // and serviceTimeout -3.
        ResponseResult responseCode = new ResponseResult();
        responseCode.code = 3;
        billingUnavailable = responseCode;
        ResponseResult responseCode2 = new ResponseResult();
        responseCode2.code = 3;
        billingUnavailable2 = responseCode2;
        ResponseResult responseCode3 = new ResponseResult();
        responseCode3.code = 3;
        billingUnavailable3 = responseCode3;
        ResponseResult responseCode4 = new ResponseResult();
        responseCode4.code = 5;
        developerError = responseCode4;
        new ResponseResult().code = 3;
        ResponseResult responseCode5 = new ResponseResult();
        responseCode5.code = 5;
        developerError2 = responseCode5;
        ResponseResult responseCode6 = new ResponseResult();
        responseCode6.code = 5;
        developerError3 = responseCode6;
        ResponseResult responseCode7 = new ResponseResult();
        responseCode7.code = -2;
        featureNotSupported = responseCode7;
        ResponseResult responseCode8 = new ResponseResult();
        responseCode8.code = -2;
        featureNotSupported2 = responseCode8;
        new ResponseResult().code = -2;
        ResponseResult responseCode9 = new ResponseResult();
        responseCode9.code = 5;
        developerError4 = responseCode9;
        ResponseResult responseCode10 = new ResponseResult();
        responseCode10.code = 6;
        error = responseCode10;
        new ResponseResult().code = 4;
        new ResponseResult().code = 5;
        new ResponseResult().code = 5;
        ResponseResult responseCode11 = new ResponseResult();
        responseCode11.code = 0;
        ok = responseCode11;
        ResponseResult responseCode12 = new ResponseResult();
        responseCode12.code = -1;
        serviceDisconnected = responseCode12;
        ResponseResult responseCode13 = new ResponseResult();
        responseCode13.code = -3;
        serviceTimeout = responseCode13;
        ResponseResult responseCode14 = new ResponseResult();
        responseCode14.code = -2;
        featureNotSupported3 = responseCode14;
        ResponseResult responseCode15 = new ResponseResult();
        responseCode15.code = -2;
        featureNotSupported4 = responseCode15;
        ResponseResult responseCode16 = new ResponseResult();
        responseCode16.code = -2;
        featureNotSupported5 = responseCode16;
        ResponseResult responseCode17 = new ResponseResult();
        responseCode17.code = 5;
        developerError5 = responseCode17;
    }

    // The names app/billing reads, joined to the fields above. Declared after the static block,
    // which must have run first.
    public static final ResponseResult OK = ok, SERVICE_DISCONNECTED = serviceDisconnected,
            SERVICE_TIMEOUT = serviceTimeout, FEATURE_NOT_SUPPORTED = featureNotSupported3,
            BILLING_UNAVAILABLE = billingUnavailable3, ACKNOWLEDGE_NOT_SUPPORTED = billingUnavailable2,
            ALREADY_CONNECTING = developerError, EMPTY_SKU_TYPE = developerError3,
            EMPTY_PURCHASE_TOKEN = developerError4, INTERNAL_ERROR = error;
}
