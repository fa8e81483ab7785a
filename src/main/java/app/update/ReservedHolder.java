package app.update;

/**
 * EventBus payload type that ErrorLabelDialog subscribes to; nothing in the app posts it.
 */
public class ReservedHolder {
}
