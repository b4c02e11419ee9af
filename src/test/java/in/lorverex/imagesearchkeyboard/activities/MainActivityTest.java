/*
 * Launches MainActivity under Robolectric and checks its gates and buttons. These include the
 * terms dialog, shown until "accepted_terms" is stored, and the enable-keyboard card, whose color
 * and icon follow whether the input method is enabled. They also cover the buttons and About
 * dialog entries that start screens or web pages, the rating dialog on back press, the update
 * dialog driven by the remote "latest_version" value, and the "url" extra. Most tests launch with
 * terms already accepted so that the terms dialog does not cover the rest. Started intents are
 * taken one at a time from the application's queue.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.lorverex.imagesearchkeyboard.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static in.lorverex.imagesearchkeyboard.TestHelpers.enableKeyboard;
import static in.lorverex.imagesearchkeyboard.TestHelpers.latestDialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void clearServer() {
        // Clears the remote value after each test so a newer version set in one test does not
        // reach the next.
        FirebaseRemoteConfig.setServerValue("latest_version", null);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity launchAccepted() {
        prefs.edit().putBoolean("accepted_terms", true).apply();
        return launch();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(MainActivity activity) {
        // Removes the intent from the queue as it reads it, so a later null means nothing new was
        // started.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Alert dialog buttons act through the main looper. */
    private static void click(int button) {
        latestAlert().getButton(button).performClick();
        // Idling runs the posted click handling before the test looks at prefs or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void termsGateStoresAcceptanceFromEitherDialog() {
        MainActivity activity = launch();
        assertTrue(latestDialogTexts().contains("By using this app, you agree to Terms & Conditions of LorveRex"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("accepted_terms", false));

        prefs.edit().clear().apply();
        activity = launch();
        // Declining finishes the activity and stores nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("accepted_terms", false));

        launch();
        // The neutral button opens the detailed disclaimer, whose own positive button also accepts
        // the terms.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.disclaimer_detailed)));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("accepted_terms", true));

        // With acceptance stored, a fresh launch shows no dialog at all.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static int boxColor(MainActivity activity) {
        // Reads the card's background color, which is material_red while the keyboard is disabled
        // and material_green once it is enabled.
        return ((ColorDrawable) activity.findViewById(R.id.cardview_enable_keyboard).findViewById(R.id.llBgColor).getBackground()).getColor();
    }

    private static int iconRes(MainActivity activity) {
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.cardview_enable_keyboard)
                .findViewById(R.id.ivIconButton)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void enableButtonShowsStateAndOpensSettings() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getResources().getColor(R.color.material_red), boxColor(activity));
        assertEquals(R.drawable.ic_close_white, iconRes(activity));
        activity.findViewById(R.id.cardview_enable_keyboard).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted(activity).getAction());

        enableKeyboard(activity);
        // The card only picks up the newly enabled keyboard after a pause and resume.
        controller.pause().resume();
        assertEquals(activity.getResources().getColor(R.color.material_green), boxColor(activity));
        assertEquals(R.drawable.ic_done_white, iconRes(activity));
        activity.findViewById(R.id.cardview_enable_keyboard).performClick();
        assertNull(nextStarted(activity));
        assertEquals("You have already enabled LorveRex! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tryKeyboardNeedsItEnabled() throws Exception {
        MainActivity activity = launchAccepted();
        activity.findViewById(R.id.cardview_test_keyboard).performClick();
        assertNull(nextStarted(activity));
        assertEquals("Enable LorveRex to continue", ShadowToast.getTextOfLatestToast());

        enableKeyboard(activity);
        // Unlike the card, this button sees the enabled state as soon as it changes, with no
        // resume needed.
        activity.findViewById(R.id.cardview_test_keyboard).performClick();
        assertEquals(TryOutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void buttonsOpenTheirScreensAndDialogs() {
        MainActivity activity = launchAccepted();
        activity.findViewById(R.id.cardview_download_stickers).performClick();
        assertEquals(DownloadStickersActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.cardview_settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.whyAdsButton).performClick();
        assertTrue(latestDialogTexts().contains("Why the ads?"));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the ads dialog leads to the donate screen.
        assertEquals(DonateMeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.tipsButton).performClick();
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.help_tips_detailed)));

        activity.findViewById(R.id.cardview_about_button).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.name_title_irshad).performClick();
        assertEquals("https://developer.example/about", nextStarted(activity).getDataString());
        about.findViewById(R.id.cardview_rate_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=in.lorverex.imagesearchkeyboard", nextStarted(activity).getDataString());
        about.findViewById(R.id.cardview_more_apps).performClick();
        assertTrue(nextStarted(activity).getDataString().contains("store/apps/developer"));
        about.findViewById(R.id.cardview_share_button).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is the one wrapped in
        // EXTRA_INTENT.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        about.findViewById(R.id.cardview_open_source).performClick();
        assertTrue(latestDialogTexts().contains("Picasso library"));
        about.findViewById(R.id.cardview_disclaimer).performClick();
        assertTrue(latestDialogTexts().contains(activity.getString(R.string.disclaimer_detailed)));

        ArrayList<View> found = new ArrayList<>();
        // This entry is found by its text rather than by an id.
        activity.getWindow().getDecorView().findViewsWithText(found, "Make your own stickers", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(nextStarted(activity).getDataString().contains("whatstickers"));
    }

    @Test
    public void backPressAsksForRatingUntilRated() {
        MainActivity activity = launchAccepted();
        // While the user has not rated, back shows the rating dialog instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        RatingBar ratingBar = ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
        // A five-star rating stores "user_rated" and opens the store page.
        ratingBar.setRating(5);
        assertTrue(prefs.getBoolean("user_rated", false));
        assertTrue(nextStarted(activity).getDataString().endsWith("details?id=in.lorverex.imagesearchkeyboard"));

        // Once rated, back finishes normally.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogShowsOnTheLaunchAfterANewerVersionIsFetched() throws Exception {
        prefs.edit().putBoolean("accepted_terms", true).apply();
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // The launch that first sees a newer server version shows nothing; idling lets the fetch
        // complete, and only the launch after that shows the update dialog.
        FirebaseRemoteConfig.setServerValue("latest_version", "40");
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        launch();
        assertTrue(latestDialogTexts().contains("Update LorveRex"));
    }

    @Test
    public void urlExtraOpensTheUrlAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "https://news.example/post");
        // Android skips the later lifecycle steps of an activity that finishes in onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/post", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
