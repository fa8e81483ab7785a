/*
 * Declares an empty generic marker interface; implementors add no methods.
 */
package app.html.media;

public interface TypedMarker<T> {
}
