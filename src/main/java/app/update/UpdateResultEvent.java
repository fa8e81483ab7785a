package app.update;

/**
 * Posted through EventBus by the camera module's crop screen once the new avatar is stored with the
 * user, so that the Mine screen reads the stored user again and closes the avatar chooser. It
 * carries nothing.
 */
public class UpdateResultEvent {
}
