/*
 * Static UI helpers: text casing and validation, random strings, store and rating dialogs, a logo
 * watermark for bitmaps, preference reset, and handing a sticker pack to WhatsApp. The update
 * dialog and the rating dialog both lead to openStoreListing. Sending stickers first checks that
 * the app is installed, then reloads the in-process sticker provider so it serves the current
 * packs, and then starts the add-pack intent.
 */
package in.lorverex.imagesearchkeyboard.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.wastickers.StickerContentProvider;
import in.lorverex.imagesearchkeyboard.wastickers.WhatsAppChecker;

import java.security.SecureRandom;

public class UiHelpers {

    /**
     * One shared generator for randomString.
     */
    static SecureRandom random = new SecureRandom();

    /**
     * Capitalizes the first non-whitespace character of each run and lowercases the rest: "hELLO
     * wORLD" becomes "Hello  World". Spacing is kept, and null returns null.
     */
    public static String toTitleCase(String text) {
        if (text == null) return null;

        boolean space = true;
        StringBuilder builder = new StringBuilder(text);
        final int len = builder.length();

        for (int i = 0; i < len; ++i) {
            char c = builder.charAt(i);
            if (space) {
                if (!Character.isWhitespace(c)) {
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } else if (Character.isWhitespace(c)) {
                space = true;
            } else {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return builder.toString();
    }

    /**
     * Looks for the store app among the handlers of the market URI and targets it explicitly. If
     * no such handler is found, it opens the web details page instead.
     */
    public static void openStoreListing(Context context) {
        final String appPackageName = context.getPackageName();
        final String storePackageName = "com.android.vending";
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean found = false;
        // Only the first matching activity is started because of the break.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (!info.activityInfo.applicationInfo.packageName.equals(storePackageName)) {
                continue;
            }

            final ActivityInfo activity = info.activityInfo;
            final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(name);
            found = true;
            context.startActivity(intent);
            break;
        }

        if (!found) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static void showUpdateDialog(FirebaseRemoteConfig mFirebaseRemoteConfig, Context context) {
        // The dialog appears only when the remote value is greater than 39. A non-numeric value
        // makes Integer.valueOf throw NumberFormatException.
        if (39 < Integer.valueOf(mFirebaseRemoteConfig.getString("latest_version"))) {
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).create();
            dialog.setTitle("Update LorveRex");
            dialog.setMessage("A newer version is available would you like to update ?");
            // Not cancelable, so the user has to pick one of the two buttons.
            dialog.setCancelable(false);
            dialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStoreListing(context);
                }
            });
            dialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, "Not now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns true at the first character that is not a letter, digit, space character or '+':
     * "cat+dog" gives false, "cat-dog" gives true, and an empty string gives false.
     */
    public static boolean hasInvalidChars(String s) {
        boolean has = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) continue;
            if (Character.isSpaceChar(c)) continue;
            if (c == '+') continue;
            has = true;
            break;
        }
        return has;
    }

    /**
     * Copies the image into a new ARGB_8888 bitmap and pins the logo bar to the bottom-right
     * corner. For landscape, the logo height becomes 16% of the image height; for portrait or
     * square, the logo width becomes 34% of the image width. Example: for a 1000x500 image and a
     * 200x50 logo, scale = 500*0.16/50 = 1.6, so the logo is 320x80 and drawn at (680, 420).
     */
    public static Bitmap addLogoWatermark(Resources resources, Bitmap mainImage) {
        int iW, iH;
        iW = mainImage.getWidth();
        iH = mainImage.getHeight();
        Bitmap finalImage = Bitmap.createBitmap(iW, iH, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        Canvas canvas = new Canvas(finalImage);
        canvas.drawBitmap(mainImage, 0, 0, paint);

        Bitmap logoBar = BitmapFactory.decodeResource(resources, R.drawable.logobar);
        float logoScale;
        if (iH < iW) {
            logoScale = (float) (iH * 0.16 / logoBar.getHeight());
        } else {
            logoScale = (float) (iW * 0.34 / logoBar.getWidth());
        }
        Matrix transformation = new Matrix();
        transformation.postScale(logoScale, logoScale);

        RectF scaledLogoDimensions = new RectF(0, 0, logoBar.getWidth(), logoBar.getHeight());
        // Mapping the unscaled bounds gives the logo's scaled size, which the corner offset needs.
        transformation.mapRect(scaledLogoDimensions);

        // The translate is applied after the scale, so the offset is in image pixels rather than
        // logo pixels.
        transformation.postTranslate(iW - scaledLogoDimensions.width(), iH - scaledLogoDimensions.height());
        canvas.drawBitmap(logoBar, transformation, paint);
        // The logo is decoded on every call, so it is recycled here. mainImage is left to the
        // caller.
        logoBar.recycle();
        return finalImage;
    }

    /**
     * Writes each default with its own apply.
     */
    public static void resetDefaultPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(context.getResources().getString(R.string.key_safe_search),
                context.getResources().getString(R.string.pref_safe_search_default_value)).apply();
        prefs.edit().putString(context.getResources().getString(R.string.key_thumb_res),
                context.getResources().getString(R.string.pref_thumb_res_default_value)).apply();
        prefs.edit().putString(context.getResources().getString(R.string.key_image_res),
                context.getResources().getString(R.string.pref_image_res_default_value)).apply();
        prefs.edit().putString(context.getResources().getString(R.string.key_results_count),
                context.getResources().getString(R.string.pref_results_count_default_value)).apply();
        prefs.edit().putString(context.getResources().getString(R.string.key_layout),
                context.getResources().getString(R.string.pref_image_layout_default_value)).apply();
        prefs.edit().putBoolean(context.getResources().getString(R.string.key_clear), false).apply();
        // Below API 23 this runs after the defaults and replaces the image and thumbnail
        // resolution values, so the order matters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prefs.edit().putString(context.getResources().getString(R.string.key_image_res), "small").apply();
            prefs.edit().putString(context.getResources().getString(R.string.key_thumb_res), "Yes").apply();
        }
    }

    /**
     * Each character is drawn uniformly from the 62 alphanumerics; a len of 0 gives "".
     */
    public static String randomString(int len) {
        final String alphanumerics = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(alphanumerics.charAt(random.nextInt(alphanumerics.length())));
        return sb.toString();
    }

    /**
     * Any rating change sets "user_rated" and closes the dialog. Only a rating above 4.5 also
     * opens the store listing.
     */
    public static void showRatingDialog(Context context, SharedPreferences prefs) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_rating);
        dialog.setTitle("Rate Us!");
        dialog.setCancelable(false);
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        View rateLaterButton = dialog.findViewById(R.id.rateLaterBtn);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                prefs.edit().putBoolean("user_rated", true).apply();
                dialog.cancel();
                if (rating > 4.5) {
                    openStoreListing(context);
                    Toast.makeText(context, "Thanks!\n Do give this app a good review :)", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, "Thank you!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    public static void sendToWhatsApp(Activity activity, String id, String name) {

        boolean whatsapp = WhatsAppChecker.isPackageInstalled(WhatsAppChecker.WHATSAPP_PACKAGE_NAME, activity.getPackageManager());

        // installed counts detected installs; the chooser dialog runs only when the count exceeds
        // one.
        int installed = 0;
        if (whatsapp) installed++;


        if (installed > 1) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle("Multiple WhatsApp found!");
            alertBuilder.setMessage(" Select the whatsapp version you wanna send to!");

            if (whatsapp) {
                alertBuilder.setPositiveButton("WhatsApp", (dialogInterface, i) -> launchStickerIntent(activity, id, name, "com.whatsapp.intent.action.ENABLE_STICKER_PACK"));
            }

            alertBuilder.show();


        } else {
            // With one install, the intent is sent directly; with none, a toast is shown.
            if (whatsapp) {
                launchStickerIntent(activity, id, name, "com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            } else {
                Toast.makeText(activity, "Could not find WhatsApp!", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Same path as sendToWhatsApp's direct launch but with a different action string. The dialog
     * parameters match a click-callback shape and are not read.
     */
    final static void sendToGbWhatsApp(Activity activity, String id, String name, DialogInterface dialogInterface, int i) {
        launchStickerIntent(activity, id, name, "com.gbwhatsapp.intent.action.ENABLE_STICKER_PACK");

    }

    final static void sendToWhatsAppBusiness(Activity activity, String id, String name, DialogInterface dialogInterface, int i) {
        launchStickerIntent(activity, id, name, "com.whatsapp.w4b.intent.action.ENABLE_STICKER_PACK");
    }

    /**
     * getLocalContentProvider returns a provider only when it runs in this process. Reloading it
     * lets the receiving app query current packs. Reload errors are ignored and the client is
     * always released before the intent is sent.
     */
    private static void launchStickerIntent(Activity activity, String id, String name, String action) {
        ContentProviderClient contentProviderClient = activity.getContentResolver().acquireContentProviderClient(StickerContentProvider.AUTHORITY);
        if (contentProviderClient != null) {
            StickerContentProvider stickerContentProvider = (StickerContentProvider) contentProviderClient.getLocalContentProvider();
            if (stickerContentProvider != null) {
                try {
                    stickerContentProvider.reloadStickerPacks();
                } catch (Exception ignored) {
                }
            }
            contentProviderClient.release();
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("sticker_pack_id", id);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", name);
        try {
            // The outcome comes back through onActivityResult with request code 2543. If nothing
            // handles the action, a toast asks the user to update WhatsApp.
            activity.startActivityForResult(intent, 2543);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Error adding sticker pack, Please update your WhatsApp version", Toast.LENGTH_LONG).show();
        }
    }

}
