/*
 * Starts authorization through a separately installed app and returns its result through
 * callbacks, using one process-wide instance. getAuth reads an app id and secret from the host
 * manifest meta-data. It checks that the target package is installed, starts its auth activity for
 * result and stores both callbacks. The host Activity must then pass its activity results to
 * onResult, which matches request code 4641 and calls the success or cancel callback.
 */
package im.lepu.ychatauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class YChatAuth {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance to another thread.
     */
    private static volatile YChatAuth yChatAuth;

    /**
     * These hold the callbacks between getAuth and onResult; a second launch before a result
     * replaces them.
     */
    private OnSuccessCallback onSuccessCallback;
    private OnCancelCallback onCancelCallback;

    public static YChatAuth getInstance() {
        if (yChatAuth == null) {
            synchronized (YChatAuth.class) {
                // This second check inside the lock stops two threads that both saw null from
                // creating separate instances.
                if (yChatAuth == null)
                    yChatAuth = new YChatAuth();
            }
        }
        return yChatAuth;
    }

    public void getAuth(Activity context, OnSuccessCallback onSuccessCallback, OnCancelCallback onCancelCallback) {
        String appId = null;
        String appSec = null;

        // If the package lookup fails or there is no meta-data, both values stay null and the
        // emptiness check below rejects them.
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appId = appInfo.metaData.getString("YChat_APP_ID");
                appSec = appInfo.metaData.getString("YChat_APP_SECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing or empty value ends the call before launch, and neither callback is stored or
        // invoked.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSec)) {
            Toast.makeText(context, context.getString(R.string.app_key_not_set), Toast.LENGTH_LONG).show();
            Log.e("YChatSDK", context.getString(R.string.app_key_not_set));
            return;
        }

        String packageName = "com.cy.ychat.android";

        boolean isInstalled;
        try {
            // This throws when the package is absent; any exception is treated as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        }
        if (!isInstalled) {
            Toast.makeText(context, context.getString(R.string.ychat_not_installed), Toast.LENGTH_LONG).show();
            Log.e("YChatSDK", context.getString(R.string.ychat_not_installed));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String className = "com.cy.ychat.android.activity.auth2.AuthActivity";
        // An explicit component opens the auth activity directly, with the credentials carried as
        // extras.
        intent.setComponent(new ComponentName(packageName, className));
        intent.putExtra("APP_ID", appId);
        intent.putExtra("APP_SEC", appSec);

        // This request code must match the check in onResult.
        context.startActivityForResult(intent, 4641);

        this.onSuccessCallback = onSuccessCallback;
        this.onCancelCallback = onCancelCallback;
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, and the stored callbacks are kept, so the
        // host can forward every result here.
        if (requestCode == 4641) {
            OnSuccessCallback onSuccess = onSuccessCallback;
            OnCancelCallback onCancel = onCancelCallback;
            // Released so the host Activity isn't kept alive.
            onSuccessCallback = null;
            onCancelCallback = null;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Map<String, String> authInfo = new HashMap<>();
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        for (String key :
                                extras.keySet()) {
                            // Bundle.getString returns null for a non-string extra, so such keys
                            // map to null.
                            authInfo.put(key, extras.getString(key));
                        }
                    }
                    onSuccess.invoke(authInfo);
                    break;
                case Activity.RESULT_CANCELED:
                    onCancel.invoke();
                    break;
                // Any other result code clears the callbacks without calling either.
                default:
                    break;
            }
        }
    }

}
