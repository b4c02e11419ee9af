// The start: Robolectric is the host that runs the app here. It sets up the stand-ins, starts the
// application and the launcher activity as the manifest declares them, and prints what the screen
// shows. Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import in.lorverex.imagesearchkeyboard.TestHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        PlayBillingStub.install(application);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + application.getClass().getName() + " started " + activity.getClass().getName());
        System.out.print(TestHelpers.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(TestHelpers.texts(dialog.getWindow().getDecorView()));
        }
    }
}
