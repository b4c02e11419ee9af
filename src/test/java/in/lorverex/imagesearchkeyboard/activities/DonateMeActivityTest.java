/*
 * Runs DonateMeActivity against PlayBillingStub, which reports nothing owned and refuses every
 * purchase. Loading the inventory must clear the "donated" and "msg_val" flags, which start out
 * true. A purchase attempt must then add an "e: " line to the console while both flags stay false.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import in.lorverex.imagesearchkeyboard.LorveRexApplication;
import in.lorverex.imagesearchkeyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PlayBillingStub;

import static in.lorverex.imagesearchkeyboard.TestHelpers.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DonateMeActivityTest {

    @Test
    public void inventoryMarksNotDonatedAndAPurchaseEndsUnpaid() throws Exception {
        LorveRexApplication application = (LorveRexApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.getLicenseChecker());
        // Installed before the activity starts so that its billing bind reaches the stub.
        PlayBillingStub.install(application);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // Both flags start true so the test can see the inventory result turn them false.
        prefs.edit().putBoolean("donated", true).putBoolean("msg_val", true).apply();

        final DonateMeActivity activity = Robolectric.buildActivity(DonateMeActivity.class).setup().get();
        waitFor(() -> !prefs.getBoolean("msg_val", true));
        assertFalse(prefs.getBoolean("donated", true));
        final TextView console = activity.findViewById(R.id.consoledonate);
        assertTrue(console.getText().toString().startsWith("d: "));

        // Only console text appended after the click is searched, so an earlier "e: " line cannot
        // satisfy the wait.
        final int before = console.getText().length();
        activity.findViewById(R.id.cardview_donate_button).performClick();
        waitFor(() -> console.getText().toString().substring(before).contains("e: "));
        assertFalse(prefs.getBoolean("donated", true));
        assertFalse(prefs.getBoolean("msg_val", true));
    }
}
