package connection;

// The socket connection the engine opened.
public class ConnectionInfo {
}
