/*
 * A checked exception that also keeps its message in the public reason field.
 */
package common;

/**
 * A storage failure whose reason is shown to the user.
 */
public class StorageException extends Exception {
    public String reason;

    public StorageException(String reason) {
        super(reason);
        this.reason = reason;
    }
}
