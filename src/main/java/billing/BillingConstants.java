package billing;

/**
 * Each field is its own ResponseCode instance, and several share a value. Compare codes by their
 * value field, not by reference.
 */
public final class BillingConstants {
    public static final ResponseCode billingUnavailable;
    public static final ResponseCode billingUnavailable2;
    public static final ResponseCode billingUnavailable3;
    public static final ResponseCode developerError;
    public static final ResponseCode developerError2;
    public static final ResponseCode developerError3;
    public static final ResponseCode featureNotSupported;
    public static final ResponseCode featureNotSupported2;
    public static final ResponseCode developerError4;
    public static final ResponseCode error;
    public static final ResponseCode ok;
    public static final ResponseCode serviceDisconnected;
    public static final ResponseCode serviceTimeout;
    public static final ResponseCode featureNotSupported3;
    public static final ResponseCode featureNotSupported4;
    public static final ResponseCode featureNotSupported5;
    public static final ResponseCode developerError5;

    static {
        // Equal values still get distinct objects. For example, billingUnavailable,
        // billingUnavailable2 and billingUnavailable3 all hold 3, but the three references differ.
        ResponseCode responseCode = new ResponseCode();
        responseCode.value = 3;
        billingUnavailable = responseCode;
        ResponseCode responseCode2 = new ResponseCode();
        responseCode2.value = 3;
        billingUnavailable2 = responseCode2;
        ResponseCode responseCode3 = new ResponseCode();
        responseCode3.value = 3;
        billingUnavailable3 = responseCode3;
        ResponseCode responseCode4 = new ResponseCode();
        responseCode4.value = 5;
        developerError = responseCode4;
        new ResponseCode().value = 3;
        ResponseCode responseCode5 = new ResponseCode();
        responseCode5.value = 5;
        developerError2 = responseCode5;
        ResponseCode responseCode6 = new ResponseCode();
        responseCode6.value = 5;
        developerError3 = responseCode6;
        ResponseCode responseCode7 = new ResponseCode();
        responseCode7.value = -2;
        featureNotSupported = responseCode7;
        ResponseCode responseCode8 = new ResponseCode();
        responseCode8.value = -2;
        featureNotSupported2 = responseCode8;
        new ResponseCode().value = -2;
        ResponseCode responseCode9 = new ResponseCode();
        responseCode9.value = 5;
        developerError4 = responseCode9;
        ResponseCode responseCode10 = new ResponseCode();
        responseCode10.value = 6;
        error = responseCode10;
        new ResponseCode().value = 4;
        new ResponseCode().value = 5;
        new ResponseCode().value = 5;
        // Only ok holds 0. The negative values split as -1 for serviceDisconnected, -2 for every
        // featureNotSupported field and -3 for serviceTimeout. The positive values are 3, 5 and 6.
        ResponseCode responseCode11 = new ResponseCode();
        responseCode11.value = 0;
        ok = responseCode11;
        ResponseCode responseCode12 = new ResponseCode();
        responseCode12.value = -1;
        serviceDisconnected = responseCode12;
        ResponseCode responseCode13 = new ResponseCode();
        responseCode13.value = -3;
        serviceTimeout = responseCode13;
        ResponseCode responseCode14 = new ResponseCode();
        responseCode14.value = -2;
        featureNotSupported3 = responseCode14;
        ResponseCode responseCode15 = new ResponseCode();
        responseCode15.value = -2;
        featureNotSupported4 = responseCode15;
        ResponseCode responseCode16 = new ResponseCode();
        responseCode16.value = -2;
        featureNotSupported5 = responseCode16;
        ResponseCode responseCode17 = new ResponseCode();
        responseCode17.value = 5;
        developerError5 = responseCode17;
    }
}
