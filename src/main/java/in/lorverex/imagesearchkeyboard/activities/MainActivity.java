/*
 * Home screen of the keyboard app: it shows whether this app's input method is enabled, lets the
 * user try the keyboard only once it is, and links to the sticker, settings, donation and about
 * screens. A launch intent with a non-empty "url" extra is opened in a viewer instead, and the
 * activity finishes. Otherwise it asks for terms acceptance until "accepted_terms" is stored,
 * seeds two image preferences on older Android versions, and starts a remote config fetch on top
 * of XML defaults. The enable button follows the input method state and is refreshed in onResume.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.UiHelpers;
import in.lorverex.imagesearchkeyboard.ui.custom.CustomButton;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    CustomButton testKeyboardButton;
    CustomButton enableKeyboardButton;



    SharedPreferences prefs;
    FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Returning after finish() skips all setup below. The try swallows any failure, such as no
        // app being able to open the URL, so the normal screen opens instead.
        try {
            String url = getIntent().getStringExtra("url");

            if (url != null && !url.equals("")) {
                Log.w("MAIN ACTIVITY", url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch keeps
            // that from stopping setup.
            getSupportActionBar().hide();
        } catch (Exception ignored) {
        }


        enableKeyboardButton = findViewById(R.id.cardview_enable_keyboard);
        testKeyboardButton = findViewById(R.id.cardview_test_keyboard);


        // Runs before prefs is assigned, which is fine because it reads only the enabled input
        // method list.
        updateEnableButton();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The terms dialog returns on every launch until one of its accept paths stores
        // "accepted_terms".
        if (!prefs.getBoolean("accepted_terms", false)) {
            showTermsDialog();
        }



        enableKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null because enableLorveRex never reads its View argument.
                enableLorveRex(null);
            }
        });


        testKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The try-out screen needs the keyboard enabled first; otherwise the user only
                // gets a toast.
                if (!isKeyboardEnabled()) {
                    Toast.makeText(MainActivity.this, "Enable LorveRex to continue", Toast.LENGTH_LONG).show();
                } else {
                    Intent tryOutActivity = new Intent(MainActivity.this, TryOutActivity.class);
                    startActivity(tryOutActivity);
                }
            }
        });

        findViewById(R.id.cardview_download_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, DownloadStickersActivity.class));
            }
        });

        findViewById(R.id.cardview_about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAboutDialog();
            }
        });

        findViewById(R.id.cardview_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsActivity = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsActivity);
            }
        });

        findViewById(R.id.whyAdsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWhyAdsDialog();

            }
        });

        findViewById(R.id.tipsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTipsDialog();
            }
        });




        // Below Android M (API 23), the two image preferences are seeded once. "NONE" marks a
        // missing value, so existing choices are never overwritten; a fresh install on API 22 gets
        // image resolution "small" and thumbnails "Yes".
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            if (prefs.getString(getString(R.string.key_image_res),"NONE").equals("NONE")){
                prefs.edit().putString(getString(R.string.key_image_res),"small").apply();
            }

            if (prefs.getString(getString(R.string.key_thumb_res),"NONE").equals("NONE")){
                prefs.edit().putString(getString(R.string.key_thumb_res),"Yes").apply();
            }
        }


        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Default settings; the cache age is passed per call in fetchRemoteConfig.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        remoteConfig.setConfigSettings(configSettings);
        // Values from the remote_config XML are what readers see until a fetched set has been
        // activated.
        remoteConfig.setDefaults(R.xml.remote_config);

        fetchRemoteConfig();

        // Called right after the fetch starts, without waiting for it, so it works from whatever
        // values are active at that moment.
        UiHelpers.showUpdateDialog(remoteConfig,this);

    }

    /**
     * Reuses cached values younger than 1800 seconds and activates fetched values only on success;
     * a failed fetch leaves the active values untouched. The listener is scoped to this activity,
     * so it is dropped when the activity stops.
     */
    public void fetchRemoteConfig() {

        int cacheExpiration = 1800; // 30 minutes in seconds.

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {

                            remoteConfig.activateFetched();
                        }

                    }
                });
    }

    private void showWhyAdsDialog() {
        // The positive button opens the donation screen, where a completed purchase turns off the
        // sticker screen's ads.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Why the ads?");
        ad.setMessage(" I know ads are disturbing. \n\n But the search API used here is a little costly.\n\n So, if you hate ads, consider purchasing the premium versionand supporting the developer :) ");

        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Purchase", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, DonateMeActivity.class));
            }
        });

        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        ad.show();

    }

    private void showTipsDialog() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.help_tips));
        ad.setMessage(getString(R.string.help_tips_detailed));
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();

    }

    /**
     * There are three ways out. "I Agree" stores acceptance, "No" closes this screen, and the
     * neutral button opens the full terms, whose "Ok" also stores acceptance.
     */
    private void showTermsDialog() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Terms & Conditions");
        ad.setMessage("By using this app, you agree to Terms & Conditions of LorveRex");

        ad.setButton(DialogInterface.BUTTON_POSITIVE, "I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("accepted_terms", true).apply();
                dialog.dismiss();

            }
        });


        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes the home screen without storing anything, so the dialog appears
                // again on the next launch.
                finish();
                dialog.dismiss();

            }
        });

        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Terms & Conditions", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDisclaimerDialog();
                dialog.dismiss();

            }
        });


        ad.show();

    }


    /**
     * True when any enabled input method belongs to this app's package; a null manager counts as
     * not enabled. It checks only that the keyboard is enabled, not that it is the one currently
     * selected.
     */
    boolean isKeyboardEnabled() {
        String pkgName = getPackageName();

        InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imManager != null) {
            List<InputMethodInfo> list = imManager.getEnabledInputMethodList();
            for (InputMethodInfo info : list) {
                if (info.getPackageName().equals(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Custom dialog with cards for the developer page, store listing, more apps, licences, sharing
     * and terms; each card opens its target and leaves the dialog open.
     */
    public void showAboutDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_about);
        dialog.setTitle("About me :)");

        dialog.findViewById(R.id.name_title_irshad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/about"));
                startActivity(i);
            }
        });

        dialog.findViewById(R.id.cardview_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelpers.openStoreListing(MainActivity.this);

            }
        });

        dialog.findViewById(R.id.cardview_more_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                startActivity(i);
            }
        });


        dialog.findViewById(R.id.cardview_open_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicencesDialog();
            }
        });

        dialog.findViewById(R.id.cardview_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain-text share with a subject and body, sent through a chooser so the user
                // picks the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download LorveRex");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "*LorveRex*\n\n An image search keyboard for all the chat apps!!\n\n Download now:  https://download.example/app");
                startActivity(Intent.createChooser(sendIntent, "Share to..."));


            }

        });

        dialog.findViewById(R.id.cardview_disclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDisclaimerDialog();
            }

        });


        dialog.show();
    }

    private void showLicencesDialog() {

        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Open Source Licences");
        ad.setMessage(Html.fromHtml(
                "\n" +
                        "        1. Android Checkout library<br>\n" +
                        "\n" +
                        "        Github URL: <a href='https://github.com/serso/android-checkout'>https://github.com/serso/android-checkout</a><br>\n" +
                        "        Licence: <a href='http://www.apache.org/licenses/LICENSE-2.0'>Apache Licence</a>\n" +
                        "\n" +
                        "\n" +
                        "<br><br>        2. Picasso library<br>\n" +
                        "\n" +
                        "        Github URL: <a href='https://github.com/square/picasso'>https://github.com/square/picasso</a><br>\n" +
                        "\n" +
                        "        Licence: <a href='http://www.apache.org/licenses/LICENSE-2.0'>Apache Licence</a>\n" +
                        "\n"));


        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
        // Links in the HTML message become tappable only with this movement method, set once
        // show() has made the message view. If the message view is not found, the text stays plain.
        if (ad.findViewById(android.R.id.message) != null) {
            TextView msgTxt = ad.findViewById(android.R.id.message);
            if (msgTxt != null) {
                msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void showDisclaimerDialog() {


        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Terms & Conditions");
        ad.setMessage(getResources().getString(R.string.disclaimer_detailed));
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the full terms also counts as accepting them, so the terms dialog
                // stops appearing.
                prefs.edit().putBoolean("accepted_terms", true).apply();
                dialog.dismiss();
            }
        });
        ad.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the button when the user returns, for example from the input method settings
        // opened by enableLorveRex.
        updateEnableButton();

    }

    /**
     * Green tick when the keyboard is enabled, red cross otherwise.
     */
    private void updateEnableButton() {
        if (isKeyboardEnabled()) {
            enableKeyboardButton.setIconImage(R.drawable.ic_done_white);
            enableKeyboardButton.setBoxColor(getResources().getColor(R.color.material_green));

        } else {

            enableKeyboardButton.setIconImage(R.drawable.ic_close_white);
            enableKeyboardButton.setBoxColor(getResources().getColor(R.color.material_red));

        }
    }

    /**
     * Opens the system input method settings only while the keyboard is not enabled; otherwise it
     * shows a toast.
     */
    public void enableLorveRex(View view) {

        if (isKeyboardEnabled()) {
            Toast.makeText(this, "You have already enabled LorveRex! ", Toast.LENGTH_LONG).show();
        } else {
            Intent inputMethodSettings = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            startActivity(inputMethodSettings);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only once "user_rated" is true; until then each press shows the
        // rating dialog instead.
        if (!prefs.getBoolean("user_rated", false)) {
            UiHelpers.showRatingDialog(this, prefs);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the store page of a separate sticker maker app in whatever app handles the link.
     */
    public void openWhatStickers(View view) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.whatstickers.whatsapp.custom.sticker.maker.personal"));
        startActivity(i);
    }
}
