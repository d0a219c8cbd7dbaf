/*
 * Pairs a ConnectionHolder with a response code. run casts the holder's listener to
 * AcknowledgeListener, so a listener of another type throws ClassCastException and a null one
 * throws NullPointerException from requireNonNull.
 */
package billing;

import java.util.Objects;

public final class ResponseRunnable implements Runnable {
    public final int code;
    public final ConnectionHolder owner;

    public ResponseRunnable(ConnectionHolder connectionHolder, int i, String str) {
        this.owner = connectionHolder;
        this.code = i;
    }

    @Override
    public final void run() {
        AcknowledgeListener listener = (AcknowledgeListener) this.owner.listener;
        int i = this.code;
        ResponseResult responseCode = new ResponseResult();
        responseCode.code = i;
        Objects.requireNonNull(listener);
    }
}
