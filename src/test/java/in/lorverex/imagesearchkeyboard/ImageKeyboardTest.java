/*
 * Runs the keyboard under Robolectric against TryOutActivity's edit field. Setup creates the
 * keyboard view, binds the field's wrapped input connection and starts the input view, so taps in
 * the keyboard end as content commits recorded in committed. Most tests drive the real views
 * through search, tap and sendAndWait, which wait for the background search and download work.
 * They then check the message bar, SearchState and the images directory. The rest call UiHelpers,
 * ImageItem and ImageSearchTask.fetchPage directly, the last against a local HttpServer.
 */
package in.lorverex.imagesearchkeyboard;

import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import in.lorverex.imagesearchkeyboard.activities.TryOutActivity;
import in.lorverex.imagesearchkeyboard.model.FileUtils;
import in.lorverex.imagesearchkeyboard.model.SearchModels.ImageItem;
import in.lorverex.imagesearchkeyboard.model.SearchState;
import in.lorverex.imagesearchkeyboard.model.UiHelpers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

import static in.lorverex.imagesearchkeyboard.TestHelpers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageKeyboardTest {

    private ImageKeyboard keyboard;
    private View view;
    private TryOutActivity tryOut;
    /**
     * Content URIs the field received, in commit order; sendAndWait waits for this list to grow.
     */
    private final List<Uri> committed = new ArrayList<>();

    /** The keyboard serves TryOutActivity's edit field, as when a user switches to it there. */
    @Before
    public void bindKeyboardToTryOut() throws Exception {
        StubServer.start();
        // FileProvider keeps its roots per process, and the installed one was made before this
        // test's new files dir was known: drop the cache and serve the authority from a fresh one.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider(ImageKeyboard.FILE_PROVIDER_AUTHORITY, 0));
        // SearchState is static and outlives each test, so earlier results must not leak into the
        // search tab.
        SearchState.imageResults.clear();
        SearchState.jsonResults = null;
        tryOut = Robolectric.buildActivity(TryOutActivity.class).setup().get();
        EditorInfo info = new EditorInfo();
        // Named so that, below API 25, commitImage grants read access to the try-out app.
        info.packageName = tryOut.getPackageName();
        // onCreateInputConnection fills info as the field's editor attributes; the wrapper records
        // each committed URI, checks its type and passes the commit on, so the field's listener
        // still shows the image.
        InputConnection connection = new InputConnectionWrapper(tryOut.findViewById(R.id.try_out_edit).onCreateInputConnection(info), false) {
            @Override
            public boolean commitContent(InputContentInfo content, int flags, Bundle opts) {
                committed.add(content.getContentUri());
                assertEquals("image/png", content.getDescription().getMimeType(0));
                return super.commitContent(content, flags, opts);
            }
        };
        // The view must exist before onStartInputView, which refreshes the icon adapter created
        // with it; doStartInput binds the connection and info, so getCurrentInputConnection and
        // getCurrentInputEditorInfo return them.
        keyboard = Robolectric.setupService(ImageKeyboard.class);
        view = keyboard.onCreateInputView();
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, keyboard, "doStartInput",
                ClassParameter.from(InputConnection.class, connection), ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        keyboard.onStartInputView(info, false);
    }

    /**
     * Empty when the bar is hidden, so asserting an empty string means no message is showing.
     */
    private String message() {
        return view.findViewById(R.id.message_bar).getVisibility() == View.VISIBLE
                ? ((TextView) view.findViewById(R.id.message_text)).getText().toString() : "";
    }

    private void search(String query) throws Exception {
        ((EditText) view.findViewById(R.id.search_query)).setText(query);
        view.findViewById(R.id.search_button).performClick();
        // The search runs in the background; the first message other than Searching..., or a
        // hidden bar, marks its end.
        waitFor(() -> !message().equals("Searching..."));
    }

    /** Lays the keyboard out and taps the row of the list. */
    private void tap(int listId, int row) {
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        TestHelpers.layOut(view);
        ((RecyclerView) view.findViewById(listId)).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private void sendAndWait(int listId, int row) throws Exception {
        int before = committed.size();
        tap(listId, row);
        // Download, decoding and commit finish asynchronously, so the count is polled.
        waitFor(() -> committed.size() > before);
    }

    private File[] images() {
        return FileUtils.listImageFiles(tryOut);
    }

    @Test
    public void searchFillsTheGridFromTheApi() throws Exception {
        // cat yields two results, the first 40 pixels wide; the second search replaces the list
        // rather than adding to it.
        search("cat");
        assertEquals("", message());
        assertEquals(2, SearchState.imageResults.size());
        assertEquals("https://images.example/black_cat.png", SearchState.imageResults.get(0).imageUrl);
        assertEquals(40, SearchState.imageResults.get(0).width);

        search("brown dog");
        assertEquals(1, SearchState.imageResults.size());
        assertEquals("https://images.example/brown_dog.png", SearchState.imageResults.get(0).imageUrl);
    }

    @Test
    public void searchMessages() throws Exception {
        search("  ");
        assertEquals("Type something to search", message());
        search("cat's");
        assertEquals("Only letters, digits and spaces can be searched", message());
        // Calling the task directly checks that a URL without q shows "Required parameter: q" and
        // that an unknown host gives the no-connection message.
        search("zebra");
        assertEquals("No results were found", message());

        new ImageSearchTask(keyboard, "https://www.googleapis.com/customsearch/v1?searchType=image").execute();
        waitFor(() -> message().equals("Required parameter: q"));
        new ImageSearchTask(keyboard, "https://unknown-host.example/customsearch/v1?q=cat").execute();
        waitFor(() -> message().equals("No internet connection"));
    }

    @Test
    public void resultsCountSettingLimitsTheSearch() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(keyboard).edit()
                .putString(keyboard.getString(R.string.key_results_count), "1").apply();
        search("cat");
        assertEquals(1, SearchState.imageResults.size());
    }

    @Test
    public void tappedResultArrivesInTryOutAsAWatermarkedPng() throws Exception {
        File imagesDir = FileUtils.getImagesDir(tryOut);
        // Seeds RECENT_IMAGES one-byte files with rising modification times, so old0 is the
        // oldest.
        for (int i = 0; i < ImageKeyboard.RECENT_IMAGES; i++) {
            File old = new File(imagesDir, "old" + i + ".png");
            Files.write(old.toPath(), new byte[]{1});
            old.setLastModified(System.currentTimeMillis() - 100000 + i);
        }
        search("black cat");
        sendAndWait(R.id.image_list, 0);

        // One send on top of 20 files leaves 20: the oldest, old0, is removed and old1 stays.
        File[] images = images();
        assertEquals(ImageKeyboard.RECENT_IMAGES, images.length);
        assertFalse(new File(imagesDir, "old0.png").exists());
        assertTrue(new File(imagesDir, "old1.png").exists());
        Uri uri = committed.get(0);
        assertEquals("content", uri.getScheme());
        // The newest file is listed first, and its name ends the committed URI.
        assertEquals(images[0].getName(), uri.getLastPathSegment());
        byte[] png;
        try (InputStream in = tryOut.getContentResolver().openInputStream(uri)) {
            png = new byte[8];
            assertEquals(8, in.read(png));
        }
        // The first eight bytes read through the content resolver must be the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, png);
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(images[0].getPath()).getWidth());
        ImageView shown = tryOut.findViewById(R.id.committed_image);
        // Picasso loads the committed URI into the try-out view asynchronously, so this waits for
        // a drawable.
        waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void recentsAndStickerPackTabs() throws Exception {
        // Two sends leave two recent images, which tab 1 lists newest first.
        search("ginger");
        sendAndWait(R.id.image_list, 0);
        search("brown dog");
        sendAndWait(R.id.image_list, 0);
        File[] sent = images();

        tap(R.id.icon_list, 1);
        assertEquals(2, SearchState.imageResults.size());
        assertEquals(sent[0].getPath(), SearchState.imageResults.get(0).title);
        assertTrue(sent[0].lastModified() >= sent[1].lastModified());
        assertEquals(sent[1].getPath(), SearchState.imageResults.get(1).title);

        // A pack folder with a logo and two stickers; restarting the input view rebuilds the tabs,
        // so the pack appears as tab 2.
        File pack = new File(FileUtils.getStickersDir(tryOut), "party");
        pack.mkdirs();
        for (String name : new String[]{"logo.png", "smile.png", "wink.png"}) {
            Files.copy(new File(StubServer.DATA, "packs/happy_faces/" + name).toPath(), new File(pack, name).toPath());
        }
        keyboard.onStartInputView(new EditorInfo(), true);
        tap(R.id.icon_list, 2);
        List<String> stickers = new ArrayList<>();
        for (ImageItem item : SearchState.imageResults) {
            stickers.add(new File(item.title).getName());
        }
        stickers.sort(null);
        // The logo is not listed as a sticker; the names are sorted because file listing order is
        // not fixed.
        assertEquals(Arrays.asList("smile.png", "wink.png"), stickers);
        sendAndWait(R.id.image_list, 0);
        // Sending a sticker saves it again as a third recent image.
        assertEquals(3, images().length);
    }

    @Test
    public void invalidCharactersRule() {
        // Plus signs and non-Latin letters pass, and the empty string is not invalid, which leaves
        // empty input to search's own check; an apostrophe or & is rejected.
        assertFalse(UiHelpers.hasInvalidChars("cats+dogs 42"));
        assertFalse(UiHelpers.hasInvalidChars("ねこ"));
        assertFalse(UiHelpers.hasInvalidChars(""));
        assertTrue(UiHelpers.hasInvalidChars("cat's"));
        assertTrue(UiHelpers.hasInvalidChars("a&b"));
    }

    @Test
    public void imageItemParsing() throws Exception {
        // thumbnailUrl comes from image.thumbnailLink unless full thumbnails are asked for, when
        // it is the link; 2048 bytes format as "2 KB".
        JSONObject result = new JSONObject("{\"link\":\"https://i.example/a.png\",\"image\":{\"thumbnailLink\":\"https://i.example/t.png\",\"byteSize\":2048,\"width\":3,\"height\":4}}");
        ImageItem item = new ImageItem(result, false);
        assertEquals("https://i.example/t.png", item.thumbnailUrl);
        assertEquals("2 KB", item.formatSize());
        assertEquals(4, item.height);
        assertEquals("https://i.example/a.png", new ImageItem(result, true).thumbnailUrl);

        // Without byteSize the size text is empty, and without an image object imageUrl stays
        // null.
        result.getJSONObject("image").remove("byteSize");
        item = new ImageItem(result, false);
        assertEquals("", item.formatSize());
        assertEquals(3, item.width);
        assertNull(new ImageItem(new JSONObject("{\"link\":\"x\"}"), false).imageUrl);
    }

    @Test
    public void fetchPageFollowsOneRedirectAcrossProtocolsReadsEmptyBodiesAndFailsOn404() throws Exception {
        // Port 0 lets the system pick a free port; the / context also catches /moved, since
        // contexts match by path prefix.
        HttpServer old = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        old.createContext("/", exchange -> {
            // A redirect from http to https, which fetchPage has to follow to reach the dog
            // results.
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/customsearch/v1?q=dog");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        old.createContext("/empty", exchange -> {
            // A length of -1 sends no body, which fetchPage returns as an empty string.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        old.start();
        try {
            String page = ImageSearchTask.fetchPage("http://localhost:" + old.getAddress().getPort() + "/moved");
            assertNotNull(page);
            assertTrue(page.contains("brown_dog.png"));
            assertEquals("", ImageSearchTask.fetchPage("http://localhost:" + old.getAddress().getPort() + "/empty"));
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            old.stop(0);
        }
        // A missing file gives null rather than a page.
        assertNull(ImageSearchTask.fetchPage("https://images.example/missing.png"));
    }
}
