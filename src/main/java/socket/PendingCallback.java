package socket;

// The acknowledgement the socket library hands in as an event's last argument.
public interface PendingCallback {
}
