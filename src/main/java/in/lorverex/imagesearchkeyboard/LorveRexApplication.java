/*
 * Multidex Application that records itself in a static field when created and owns a single
 * Billing object, built with the application as context. Activities reach that object through
 * from(activity) and getLicenseChecker().
 */
package in.lorverex.imagesearchkeyboard;

import android.app.Activity;
import android.support.multidex.MultiDexApplication;

import org.solovyev.android.checkout.Billing;

public class LorveRexApplication extends MultiDexApplication {

    private static LorveRexApplication instance;

    public LorveRexApplication(){
        instance = this;
    }

    /**
     * Created with the application itself as context, so it lives as long as the process.
     */
    private final Billing licenseChecker = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return "YOUR_LICENSE_PUBLIC_KEY";
        }
    });

    public Billing getLicenseChecker(){
        return licenseChecker;
    }

    /**
     * Throws ClassCastException if the activity's application is not a LorveRexApplication.
     */
    public static LorveRexApplication from(Activity activity) {
        return ((LorveRexApplication) activity.getApplication());
    }
}
