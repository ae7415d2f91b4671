/*
 * A callback with no argument and no result.
 */
package t.device.api;

public interface WithVoid {
    void Call();
}
