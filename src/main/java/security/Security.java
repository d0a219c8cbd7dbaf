/*
 * Rejects every purchase: verifyPurchase ignores both arguments, logs one warning under the
 * "Security" tag and returns false, so callers always see an unverified purchase.
 */
package security;

import android.util.Log;

import java.io.IOException;

/**
 * Checks a purchase's signature against the app's public key. No key is in this source tree, and
 * none is made up, so no purchase verifies.
 */
public final class Security {

    public static boolean verifyPurchase(String signedData, String signature) throws IOException {
        Log.w("Security", "Purchase not verified: no public key is held to check its signature.");
        return false;
    }
}
