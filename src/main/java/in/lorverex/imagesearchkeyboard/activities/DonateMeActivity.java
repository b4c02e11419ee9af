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

import org.a.a.a.a;
import org.a.a.a.ai;
import org.a.a.a.f;
import org.a.a.a.n;
import org.a.a.a.t;
import org.a.a.a.y;
import org.a.a.a.z;

/**
 * Donation screen. Whether "donate_me" is owned is written to default shared preferences under
 * "donated" and "msg_val". DownloadStickersActivity reads "msg_val" and skips its interstitial
 * when it is true.
 */
public class DonateMeActivity extends AppCompatActivity {

    private a checkout;
    private boolean canDonate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_me);

        // log billing messages to the on-screen console
        f.a(f.b(new ConsoleLogger((TextView) findViewById(R.id.consoledonate))));

        checkout = n.a(this, LorveRexApplication.from(this).getLicenseChecker());
        checkout.b();
        checkout.a(y.d.b().c(), new InventoryListener());


        findViewById(R.id.cardview_donate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        checkout.a(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPurchase() {

        try {
            // Every exception from this call, whatever its cause, ends in the same toast. None
            // propagates out of the click handler.
            checkout.a("inapp", "donate_me", null, new PurchaseFinishedListener());
        } catch (Exception e) {
            Toast.makeText(this,"Purchase flow already started, please try again later",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        checkout.d();
        super.onDestroy();
    }

    /**
     * Mirrors library log lines into the on-screen console. Only entries tagged "Checkout" are
     * shown and all others are dropped. Each shown entry is prefixed with its level letter d, w or
     * e.
     */
    public class ConsoleLogger implements z {
        @NonNull
        private final TextView console;

        public ConsoleLogger(@NonNull TextView console) {
            this.console = console;
        }

        @Override
        public void a(@NonNull String tag, @NonNull String msg) {
            appendLog("d", tag, msg, null);
        }

        @Override
        public void b(@NonNull String tag, @NonNull String msg) {
            appendLog("w", tag, msg, null);
        }

        @Override
        public void c(@NonNull String tag, @NonNull String msg) {
            appendLog("e", tag, msg, null);
        }

        @Override
        public void a(@NonNull String tag, @NonNull String msg, @NonNull Throwable tr) {
            appendLog("e", tag, msg, tr);
        }

        private void appendLog(@NonNull String s, @NonNull String tag, @NonNull String msg, @Nullable Throwable tr) {
            if (tag.equals("Checkout")) {
                // A newline is added only between entries, so the console never starts with a
                // blank line.
                if (console.getText().length() != 0) {
                    console.append("\n");
                }
                console.append(s + ": " + msg);

                if (tr != null) {
                    final String exceptionMessage = tr.getMessage();
                    console.append("\n");
                    // Falls back to the exception class name when the message is null or empty, so
                    // the line under an error is never blank.
                    console.append(TextUtils.isEmpty(exceptionMessage) ? tr.getClass().getSimpleName() : exceptionMessage);
                }
            }
        }
    }

    private class InventoryListener implements y.a {
        @Override
        public void a(@NonNull y.c inventory) {
            y.b donate_me = inventory.a("inapp");


            Log.w("lorverex bought",String.valueOf(donate_me.a("donate_me")));
            Log.w("lorverex product count",String.valueOf(donate_me.a().size()));
            for(int i=0;i<donate_me.a().size();i++){
                Log.w("Lorverex product ",((ai) donate_me.a().get(i)).a_4);
            }

            // When this flag is false, only a warning is logged and both preference keys keep
            // their previous values.
            if (!donate_me.b) {
                Log.w("lorverex bought", "unsupported billing");
            } else if(donate_me.a("donate_me")) {
                Toast.makeText(DonateMeActivity.this,"You have already donated. Thanks a lot :)",Toast.LENGTH_LONG).show();
            } else {
               // Not owned resets both keys to false, which brings the interstitial back in
               // DownloadStickersActivity.
               markNotDonated();
            }

        }
    }

    private class PurchaseFinishedListener extends t<ai> {

        @Override
        public void a(ai v) {
            markDonated();
        }
    }

    private void markNotDonated() {
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("donated",false).apply();
        canDonate = false;
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("msg_val",false).apply();

    }

    /**
     * Both keys are set to true together. "msg_val" is the one DownloadStickersActivity checks
     * before loading its interstitial.
     */
    private void markDonated() {
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("donated",true).apply();
        PreferenceManager.getDefaultSharedPreferences(DonateMeActivity.this).edit().putBoolean("msg_val",true).apply();
    }

}
