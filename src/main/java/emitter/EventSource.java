package emitter;

// What the socket library emits: each event reaches its listeners with the event's arguments.
public interface EventSource {

    interface Listener {
        void onEvent(Object... args);
    }
}
