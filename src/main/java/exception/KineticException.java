package exception;

// The error the socket library hands to its error listeners.
public class KineticException extends Exception {
}
