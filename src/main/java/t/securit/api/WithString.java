/*
 * A callback that takes one string, such as a JSON report or a "true"/"false" answer.
 */
package t.securit.api;

public interface WithString {
    void Call(String value);
}
