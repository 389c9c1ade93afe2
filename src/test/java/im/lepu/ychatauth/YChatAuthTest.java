/*
 * Tests the singleton auth helper under Robolectric, using a real Activity whose package meta-data
 * and installed packages each test sets up first. Each test calls getAuth, then checks either the
 * intent started for a result or the refusal toast and log. Results go back through onResult. Both
 * callbacks append to the shared calls list, so tests can assert exactly which callback ran and
 * how often.
 */
package im.lepu.ychatauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YChatAuthTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Success appends its result map and cancel appends the string "cancel". JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<Object> calls = new ArrayList<>();

    private void setKeys(String appId, String appSec) {
        Bundle metaData = new Bundle();
        metaData.putString("YChat_APP_ID", appId);
        metaData.putString("YChat_APP_SECRET", appSec);
        // Replaces the whole meta-data bundle of this package's application info, so a later
        // setKeys call overwrites both keys.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    // Stand-in for the auth app: its package, registered with Robolectric's package manager.
    private void installAuthApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.cy.ychat.android";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void getAuth() {
        YChatAuth.getInstance().getAuth(activity, calls::add, () -> calls.add("cancel"));
    }

    private void getAuthWithKeysAndApp() {
        setKeys("id1", "sec1");
        installAuthApp();
        getAuth();
    }

    /**
     * The same string resource must be the latest toast and the last log entry under the tag. No
     * activity may be started for a result, and no callback may run.
     */
    private void assertRefused(int message) {
        getAuth();
        String text = activity.getString(message);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YChatSDK");
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(text, logs.get(logs.size() - 1).msg);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void startsAuthScreenWithTheKeys() {
        getAuthWithKeysAndApp();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The onResult tests below pass this same request code back.
        assertEquals(4641, started.requestCode);
        assertEquals("com.cy.ychat.android/com.cy.ychat.android.activity.auth2.AuthActivity",
                started.intent.getComponent().flattenToString());
        assertEquals("id1", started.intent.getStringExtra("APP_ID"));
        assertEquals("sec1", started.intent.getStringExtra("APP_SEC"));
    }

    @Test
    public void refusesWithoutMetaDataOrWithAnEmptySecret() {
        installAuthApp();
        // Here the meta-data was never set; the second check sets a non-empty id with an empty
        // secret, and both give the same message.
        assertRefused(R.string.app_key_not_set);
        setKeys("id1", "");
        assertRefused(R.string.app_key_not_set);
    }

    @Test
    public void refusesWhenAuthAppIsMissing() {
        setKeys("id1", "sec1");
        // Keys are valid but the auth package is not installed.
        assertRefused(R.string.ychat_not_installed);
    }

    @Test
    public void handsEveryExtraToSuccess() {
        getAuthWithKeysAndApp();
        // Every string extra of the result intent becomes one entry in the map passed to success.
        YChatAuth.getInstance().onResult(4641, Activity.RESULT_OK,
                new Intent().putExtra("token", "t1").putExtra("openId", "o1"));
        Map<String, String> authInfo = new HashMap<>();
        authInfo.put("token", "t1");
        authInfo.put("openId", "o1");
        assertEquals(Collections.singletonList(authInfo), calls);
    }

    @Test
    public void cancelRunsCancelOnlyAndOtherCodesRunNothing() {
        getAuthWithKeysAndApp();
        // Request code 1 and RESULT_FIRST_USER both leave the list unchanged. After getAuth runs
        // again, RESULT_CANCELED with null data adds only "cancel".
        YChatAuth.getInstance().onResult(1, Activity.RESULT_OK, new Intent());
        YChatAuth.getInstance().onResult(4641, Activity.RESULT_FIRST_USER, new Intent());
        getAuth();
        YChatAuth.getInstance().onResult(4641, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cancel"), calls);
    }
}
