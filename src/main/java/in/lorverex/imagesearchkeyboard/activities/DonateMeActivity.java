/*
 * Lets the user buy a one-time in-app donation and stores the outcome in default shared
 * preferences. onCreate starts a checkout bound to this activity, asks it to load all purchases,
 * and wires the donate card to a purchase flow whose result returns through onActivityResult into
 * the checkout and on to the purchase listener. The inventory callback and the purchase listener
 * write the "donated" and "msg_val" flags that the sticker screen reads. Billing log lines tagged
 * "Checkout" are echoed to an on-screen console, and the checkout started in onCreate is stopped
 * in onDestroy.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.lorverex.imagesearchkeyboard.LorveRexApplication;
import in.lorverex.imagesearchkeyboard.R;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Logger;
import org.solovyev.android.checkout.Purchase;

public class DonateMeActivity extends AppCompatActivity {

    /**
     * Created and started in onCreate and stopped in onDestroy; the inventory load and the
     * purchase flow both run through it.
     */
    private ActivityCheckout checkout;
    private boolean canDonate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_me);

        // log billing messages to the on-screen console
        Billing.setLogger(Billing.newMainThreadLogger(new ConsoleLogger(findViewById(R.id.consoledonate))));

        // Binds the checkout to this activity with the application's license checker, so purchase
        // screens can be launched from here.
        checkout = Checkout.forActivity(this, LorveRexApplication.from(this).getLicenseChecker());
        checkout.start();
        // Requests every purchase the account holds. The answer arrives later in
        // InventoryListener.onLoaded, so the preference flags change only once that call returns.
        checkout.loadInventory(Inventory.Request.create().loadAllPurchases(), new InventoryListener());


        findViewById(R.id.cardview_donate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the checkout first; without this step PurchaseFinishedListener is
        // never told that a purchase finished.
        checkout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPurchase() {

        try {
            // Buys the "donate_me" item of the "inapp" type with no payload. Any exception thrown
            // here ends in the same toast, not only one from a flow already in progress.
            checkout.startPurchaseFlow("inapp", "donate_me", null, new PurchaseFinishedListener());
        } catch (Exception e) {
            Toast.makeText(this,"Purchase flow already started, please try again later",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        checkout.stop();
        super.onDestroy();
    }

    /**
     * Billing logger that writes to a TextView; only the debug, warning and error calls write
     * anything.
     */
    public class ConsoleLogger implements Logger {
        @NonNull
        private final TextView console;

        public ConsoleLogger(@NonNull TextView console) {
            this.console = console;
        }

        @Override
        public void d(@NonNull String tag, @NonNull String msg) {
            appendLog("d", tag, msg, null);
        }

        @Override
        public void w(@NonNull String tag, @NonNull String msg) {
            appendLog("w", tag, msg, null);
        }

        @Override
        public void e(@NonNull String tag, @NonNull String msg) {
            appendLog("e", tag, msg, null);
        }

        @Override
        public void e(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
            appendLog("e", tag, msg, tr);
        }

        @Override
        public void d(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
            appendLog("d", tag, msg, tr);
        }

        @Override
        public void w(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
            appendLog("w", tag, msg, tr);
        }

        // Verbose and info entries are not shown, as only the d, w and e levels reach the console.
        @Override
        public void v(@NonNull String tag, @NonNull String msg) {
        }

        @Override
        public void v(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
        }

        @Override
        public void i(@NonNull String tag, @NonNull String msg) {
        }

        @Override
        public void i(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
        }

        /**
         * Writes only when the tag is exactly "Checkout". A newline goes first unless the console
         * is empty, so there is no leading blank line. A throwable adds a second line with its
         * message, or its simple class name when the message is null or empty, for example "e:
         * purchase failed" followed by "IOException".
         */
        private void appendLog(@NonNull String s, @NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
            if (tag.equals("Checkout")) {
                if (console.getText().length() != 0) {
                    console.append("\n");
                }
                console.append(s + ": " + msg);

                if (tr != null) {
                    final String exceptionMessage = tr.getMessage();
                    console.append("\n");
                    console.append(TextUtils.isEmpty(exceptionMessage) ? tr.getClass().getSimpleName() : exceptionMessage);
                }
            }
        }
    }

    private class InventoryListener implements Inventory.Callback {
        @Override
        public void onLoaded(@NonNull Inventory.Products inventory) {
            // Takes the product group for the "inapp" type; the Log lines below only trace what it
            // holds.
            Inventory.Product donate_me = inventory.get("inapp");


            Log.w("lorverex bought",String.valueOf(donate_me.isPurchased("donate_me")));
            Log.w("lorverex product count",String.valueOf(donate_me.getPurchases().size()));
            for(int i=0;i<donate_me.getPurchases().size();i++){
                Log.w("Lorverex product ",((Purchase) donate_me.getPurchases().get(i)).sku);
            }

            // Unsupported billing is only logged. A purchased donation shows a thank-you toast but
            // writes no flags; only the not-purchased case resets them here.
            if (!donate_me.supported) {
                Log.w("lorverex bought", "unsupported billing");
            } else if(donate_me.isPurchased("donate_me")) {
                Toast.makeText(DonateMeActivity.this,"You have already donated. Thanks a lot :)",Toast.LENGTH_LONG).show();
            } else {
               markNotDonated();
            }

        }
    }

    /**
     * Only success is handled; other outcomes use the empty listener's defaults and leave the
     * preferences as they are.
     */
    private class PurchaseFinishedListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(Purchase v) {
            markDonated();
        }
    }

    /**
     * Clears "donated" and "msg_val"; with "msg_val" false the sticker screen loads its
     * interstitial ad.
     */
    private void markNotDonated() {
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("donated",false).apply();
        canDonate = false;
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("msg_val",false).apply();

    }

    /**
     * Sets both flags after a completed purchase, so the sticker download screen skips its delayed
     * ad.
     */
    private void markDonated() {
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("donated",true).apply();
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("msg_val",true).apply();
    }

}
