/*
 * Holds one token string, fixed at construction; it may be null.
 */
package billing;

public class TokenWrapper {
    public final String token;

    public TokenWrapper(String str) {
        this.token = str;
    }
}
