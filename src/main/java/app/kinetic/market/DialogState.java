package app.kinetic.market;

// The host's dialog helper slot.
public class DialogState {
}
