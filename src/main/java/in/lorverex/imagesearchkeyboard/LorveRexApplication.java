package in.lorverex.imagesearchkeyboard;

import android.app.Activity;
import android.support.d.b;

import org.a.a.a.f;

/**
 * The constructor stores this object in the static field, so it holds the application once the
 * system creates it.
 */
public class LorveRexApplication extends b {

    private static LorveRexApplication instance;

    public LorveRexApplication(){
        instance = this;
    }

    private final f licenseChecker = new f(this, new f.c() {
        @Override
        public String a() {
            return "YOUR_LICENSE_PUBLIC_KEY";
        }
    });

    public f getLicenseChecker(){
        return licenseChecker;
    }

    /**
     * Throws ClassCastException if the activity's application is not a LorveRexApplication.
     */
    public static LorveRexApplication from(Activity activity) {
        return ((LorveRexApplication) activity.getApplication());
    }
}
