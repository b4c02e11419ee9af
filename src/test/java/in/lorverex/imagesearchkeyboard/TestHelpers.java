/*
 * Shared helpers for the Robolectric tests. waitFor polls a condition while advancing the main
 * looper's clock, so work posted back from background threads gets run. enableKeyboard marks the
 * app's own input method as enabled in the shadow InputMethodManager, and layOut gives a view a
 * fixed 1080×1920 layout pass, which a RecyclerView needs before it hands out row holders. texts
 * gathers the visible text of a view tree, and latestDialogTexts applies it to the newest dialog.
 */
package in.lorverex.imagesearchkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TestHelpers {

    /**
     * Allowed to throw so test lambdas can call code with checked exceptions; waitFor passes any
     * such exception straight up.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper and its clock, letting background work finish, until the condition holds. */
    public static void waitFor(Condition condition) throws Exception {
        // Gives up after 15 seconds of real time. Each round runs 20 ms of looper time and then
        // sleeps 20 ms so background threads can post results for the next round; a condition that
        // already holds still costs one 20 ms idle.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Enables the input method that the manifest declares, as the system settings would. */
    public static void enableKeyboard(Context context) throws Exception {
        // GET_META_DATA is requested because InputMethodInfo reads the service's meta-data; get(0)
        // throws if the package declares no input method service.
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod").setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Replaces the enabled list outright, so only this input method counts as enabled.
        shadowOf(manager).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(context, service)));
    }

    /** Measures and lays the view out on a phone-sized screen, as a window would. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Every text shown under the view, a line each. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is INVISIBLE or GONE hides its whole subtree, so its children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    public static String latestDialogTexts() {
        // Gives an empty string when no dialog has been shown since the last reset.
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
