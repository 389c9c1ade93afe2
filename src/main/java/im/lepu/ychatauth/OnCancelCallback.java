/*
 * Callback with no arguments, run when the authorization screen returns a cancelled result.
 */
package im.lepu.ychatauth;

@FunctionalInterface
public interface OnCancelCallback {
    void invoke();
}
