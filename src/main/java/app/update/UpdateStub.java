/*
 * Declares an empty public class with no fields or methods.
 */
package app.update;

public class UpdateStub {
}
