/*
 * Drives DownloadStickersActivity against StubServer, which is started before each test. The
 * sticker feed fills activity.stickers, and each pack's kind picks the buttons on its row: 703
 * shows download, while 702, reached after unzip, shows delete and WhatsApp. The tests also check
 * that onJson rejects bad packs, the download, unzip and delete cycle, and the sticker content
 * provider that WhatsApp reads. They also cover the delayed rating prompt and interstitial, and
 * call FileUtils' unzip and delete helpers directly. Row holders exist only after row lays the
 * list out.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.TestHelpers;
import in.lorverex.imagesearchkeyboard.model.FileUtils;
import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;
import in.lorverex.imagesearchkeyboard.network.JsonDownloadTask;
import in.lorverex.imagesearchkeyboard.ui.download.StickerDownloadAdapter.DownloadViewHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

import static in.lorverex.imagesearchkeyboard.TestHelpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadStickersActivityTest {

    /**
     * Base content URI of the app's sticker provider; tests append metadata/, stickers/ or
     * stickers_asset/ and a pack folder.
     */
    private static final String AUTHORITY = "content://in.lorverex.imagesearchkeyboard.stickercontentprovider/";
    private File stickersDir;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        stickersDir = FileUtils.getStickersDir(RuntimeEnvironment.getApplication());
        // Each test starts with "user_rated" true; packTapOffersRatingAfterTwoSeconds turns it
        // back to false to get the rating dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("user_rated", true).apply();
    }

    private DownloadStickersActivity openListed() throws Exception {
        DownloadStickersActivity activity = Robolectric.buildActivity(DownloadStickersActivity.class).setup().get();
        // The tests treat the list turning visible as the sign that the feed has been loaded into
        // activity.stickers.
        waitFor(() -> activity.stickersList.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static DownloadViewHolder row(DownloadStickersActivity activity, int position) {
        RecyclerView list = activity.stickersList;
        // Without a measure and layout pass the RecyclerView has bound no rows, and
        // findViewHolderForAdapterPosition returns null.
        TestHelpers.layOut(list);
        return (DownloadViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void feedListsPacksWithTheirState() throws Exception {
        // A folder that already exists under stickersDir makes its pack count as downloaded; the
        // second feed entry is expected as kind 702 because of it.
        new File(stickersDir, "shapes").mkdirs();
        DownloadStickersActivity activity = openListed();
        assertEquals(2, activity.stickers.size());
        assertEquals("Happy faces", activity.stickers.get(0).name);
        assertEquals(703, activity.stickers.get(0).kind);
        assertEquals(View.VISIBLE, row(activity, 0).downloadButton.getVisibility());
        assertEquals("2 stickers", row(activity, 0).countText.getText().toString());
        assertEquals(702, activity.stickers.get(1).kind);
        assertEquals(View.VISIBLE, row(activity, 1).deleteButton.getVisibility());
        assertEquals(View.GONE, row(activity, 1).whatsappButton.getVisibility());

        // Entries whose folder_name is "../x" or empty are dropped, so the list stays at the two
        // feed packs.
        activity.onJson(new JSONObject("{\"stickers\":[{\"name\":\"x\",\"folder_name\":\"../x\",\"count\":1,\"size\":1,\"category\":\"c\",\"file_url\":\"f\",\"logo_url\":\"l\"},"
                + "{\"name\":\"y\",\"folder_name\":\"\",\"count\":1,\"size\":1,\"category\":\"c\",\"file_url\":\"f\",\"logo_url\":\"l\"}]}"));
        assertEquals(2, activity.stickers.size());
        // A pack missing required keys makes onJson show the "Unknown Error" toast instead of
        // throwing out of the call.
        activity.onJson(new JSONObject("{\"stickers\":[{\"name\":\"no folder\"}]}"));
        assertEquals("Unknown Error", ShadowToast.getTextOfLatestToast());

        // Runs JsonDownloadTask on a feed URL; the test expects its outcome to be the "API key
        // missing" toast.
        new JsonDownloadTask(activity).execute("https://stickers.example/get_stickers");
        waitFor(() -> "API key missing".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadUnzipsThePackAndDeleteRemovesIt() throws Exception {
        DownloadStickersActivity activity = openListed();
        // The download runs in the background; the pack becomes kind 702 only after the zip is
        // fetched and unpacked into happy_faces.
        row(activity, 0).downloadButton.performClick();
        File pack = new File(stickersDir, "happy_faces");
        waitFor(() -> activity.stickers.get(0).kind == 702);
        assertTrue(new File(pack, "logo.png").isFile());
        assertEquals(2, FileUtils.listImages(pack).length);
        assertFalse(new File(stickersDir, "happy_faces.zip").exists());
        assertEquals(View.VISIBLE, row(activity, 0).whatsappButton.getVisibility());

        row(activity, 0).deleteButton.performClick();
        // Delete flips the kind back to 703 at once, but the folder disappears later, hence the
        // wait.
        assertEquals(703, activity.stickers.get(0).kind);
        waitFor(() -> !pack.exists());

        // onJson adds to the list instead of replacing it, so this pack lands at position 2 after
        // the two feed packs. Its zip cannot be fetched, which ends in the network toast.
        activity.onJson(new JSONObject("{\"stickers\":[{\"name\":\"Gone\",\"folder_name\":\"gone\",\"count\":1,\"size\":1,\"category\":\"c\",\"file_url\":\"gone.zip\",\"logo_url\":\"gone/logo.png\"}]}"));
        row(activity, 2).downloadButton.performClick();
        waitFor(() -> "Download failed! Check network".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void packTapOffersRatingAfterTwoSeconds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("user_rated", false).apply();
        DownloadStickersActivity activity = openListed();
        // Clears earlier dialogs so the latest one must come from the tap.
        ShadowDialog.reset();
        activity.onItemClick(activity.stickers.get(1), 1);
        // 2100 ms of looper time passes the two-second delay before the rating dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar));
    }

    @Test
    public void whatsAppGetsThePackThroughTheProvider() throws Exception {
        DownloadStickersActivity activity = openListed();
        row(activity, 0).downloadButton.performClick();
        waitFor(() -> activity.stickers.get(0).kind == 702);

        row(activity, 0).whatsappButton.performClick();
        // Until com.whatsapp is known to the package manager, the button only shows a toast.
        assertEquals("Could not find WhatsApp!", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        row(activity, 0).whatsappButton.performClick();
        // The intent is sent with startActivityForResult, so it is read from the for-result queue.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("happy_faces", intent.getStringExtra("sticker_pack_id"));
        assertEquals("Happy faces", intent.getStringExtra("sticker_pack_name"));
        assertEquals("in.lorverex.imagesearchkeyboard.stickercontentprovider", intent.getStringExtra("sticker_pack_authority"));

        ContentResolver resolver = activity.getContentResolver();
        // The provider serves the downloaded folder: metadata names logo.png as the pack icon,
        // stickers gives two rows, and stickers_asset opens a file whose size matches the one on
        // disk.
        try (Cursor packs = resolver.query(Uri.parse(AUTHORITY + "metadata/happy_faces"), null, null, null, null)) {
            assertTrue(packs.moveToFirst());
            assertEquals("logo.png", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(Uri.parse(AUTHORITY + "stickers/happy_faces"), null, null, null, null)) {
            assertEquals(2, stickers.getCount());
        }
        try (AssetFileDescriptor smile = resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + "stickers_asset/happy_faces/smile.png"), "r")) {
            assertEquals(new File(stickersDir, "happy_faces/smile.png").length(), smile.getParcelFileDescriptor().getStatSize());
        }
        try {
            // Asking for pack.properties must end in FileNotFoundException rather than a
            // descriptor.
            resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + "stickers_asset/happy_faces/pack.properties"), "r");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void interstitialShowsThreeSecondsAfterOpeningUnlessDonated() throws Exception {
        DownloadStickersActivity activity = Robolectric.buildActivity(DownloadStickersActivity.class).setup().get();
        // 2900 ms is just short of the three-second delay, and the extra 200 ms takes it just
        // past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.adShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.adShown);

        // "msg_val" is the flag DonateMeActivity clears when nothing was bought; with it set, the
        // next activity has no interstitial even after 4000 ms.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("msg_val", true).apply();
        activity = Robolectric.buildActivity(DownloadStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(activity.interstitialAd);
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolder() throws Exception {
        File zip = new File(stickersDir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The names mix plain entries with ones that climb out of the target
            // ("../escaped.png", "ok/../../up.png") and an absolute one. "ok/a..b.png" shows that
            // two dots inside a file name do not count as a parent step.
            for (String name : new String[]{"ok/", "ok/a.png", "../escaped.png", "/abs.png", "ok/../../up.png", "ok/a..b.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.endsWith("/") ? new byte[0] : new byte[]{1, 2});
                out.closeEntry();
            }
        }
        // unzip takes the folder path with its trailing separator plus the zip name, and still
        // reports true when it skipped entries; a zip that does not exist gives false.
        assertTrue(FileUtils.unzip(stickersDir.getPath() + File.separator, "evil.zip"));
        assertTrue(new File(stickersDir, "ok/a.png").isFile());
        assertTrue(new File(stickersDir, "ok/a..b.png").isFile());
        assertFalse(new File(stickersDir.getParentFile(), "escaped.png").exists());
        assertFalse(new File(stickersDir.getParentFile(), "up.png").exists());
        assertFalse(FileUtils.unzip(stickersDir.getPath() + File.separator, "missing.zip"));
    }

    @Test
    public void deleteHelpers() throws Exception {
        File top = new File(stickersDir, "top");
        new File(top, "inner").mkdirs();
        Files.write(new File(top, "inner/f.png").toPath(), new byte[]{1});
        Files.write(new File(top, "g.png").toPath(), new byte[]{1});
        // deleteChildren removed the file g.png but left the subfolder inner, which still holds
        // f.png.
        FileUtils.deleteChildren(top);
        assertFalse(new File(top, "g.png").exists());
        assertTrue(new File(top, "inner").exists());
        // deleteRecursively returns true when it removed the tree and false when there was nothing
        // left to remove.
        assertTrue(FileUtils.deleteRecursively(top));
        assertFalse(top.exists());
        assertFalse(FileUtils.deleteRecursively(top));
    }

    @Test(expected = JSONException.class)
    public void stickerPackNeedsEveryKey() throws Exception {
        // The JSON lacks "category", so the constructor throws JSONException.
        new StickerPack(new JSONObject("{\"name\":\"a\",\"folder_name\":\"a\",\"count\":1,\"size\":1,\"file_url\":\"a.zip\",\"logo_url\":\"a/logo.png\"}"));
    }
}
