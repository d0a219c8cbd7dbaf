/*
 * of returns a new instance on each call, with only code set.
 */
package billing;

/**
 * The result of a billing call. A code of 0 means OK; BillingConstants names the others.
 */
public final class ResponseResult {
    public int code;

    public static ResponseResult of(int code) {
        ResponseResult result = new ResponseResult();
        result.code = code;
        return result;
    }
}
