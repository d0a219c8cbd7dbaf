/*
 * A plain mutable holder whose listener is untyped, so readers must cast it.
 */
package billing;

/**
 * Holds the listener that ResponseRunnable reads.
 */
public class ConnectionHolder {
    public Object listener;
}
