/*
 * Callback that receives the extras returned by a successful authorization, keyed by extra name.
 */
package im.lepu.ychatauth;

import java.util.Map;

@FunctionalInterface
public interface OnSuccessCallback {
    void invoke(Map<String, String> authInfo);
}
