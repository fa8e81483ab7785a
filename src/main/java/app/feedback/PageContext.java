package app.feedback;

/**
 * Marks the page a FloatMenu was opened for. A menu given one sends no generated pageContext
 * with its feedback.
 */
public interface PageContext {
}
