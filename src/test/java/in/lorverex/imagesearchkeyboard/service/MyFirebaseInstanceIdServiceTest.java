/*
 * Checks that the manifest routes the INSTANCE_ID_EVENT intent to MyFirebaseInstanceIdService, and
 * that starting the service with that intent logs the current token under the "Utils" tag.
 */
package in.lorverex.imagesearchkeyboard.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void tokenRefreshIntentLogsTheToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(refresh, 0);
        // Takes the first matching service, so MyFirebaseInstanceIdService must be the first one
        // resolved for this action.
        assertEquals(MyFirebaseInstanceIdService.class.getName(), services.get(0).serviceInfo.name);

        // startCommand(0, 1) delivers the refresh intent with no flags and start id 1, as a
        // started service receives it.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Utils")) {
            // Any matching log entry is enough, and other "Utils" lines are ignored.
            logged |= item.msg.equals("Refreshed token: " + token);
        }
        assertTrue(logged);
    }
}
