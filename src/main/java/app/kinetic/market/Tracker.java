package app.kinetic.market;

// The host's tracking slot.
public class Tracker {
}
