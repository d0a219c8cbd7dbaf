package billing;

/**
 * Marks the owner of an acknowledge request. The app ignores the acknowledge result, so there is
 * nothing to implement.
 */
public interface AcknowledgeListener {
}
