/*
 * Runs an input method whose query box starts an image search, builds the request from stored
 * settings, and shows results, recent images or sticker files in one grid. Every source lands in
 * the shared SearchState.imageResults list, which the grid adapter was built with. Each path
 * clears and refills that list and then calls selectTab to refresh both adapters. A tapped search
 * result is fetched with FileDownloadTask and decoded in onDownloaded. sendImage then writes a
 * watermarked PNG into the images directory, trims it and passes the file to commitImage, which
 * commits a FileProvider URI only if the editor accepts PNG. onCreateInputView must run before
 * onStartInputView, which refreshes the icon adapter the former creates.
 */
package in.lorverex.imagesearchkeyboard;

import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import in.lorverex.imagesearchkeyboard.model.FileUtils;
import in.lorverex.imagesearchkeyboard.model.SearchModels.ImageItem;
import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;
import in.lorverex.imagesearchkeyboard.model.SearchState;
import in.lorverex.imagesearchkeyboard.model.UiHelpers;
import in.lorverex.imagesearchkeyboard.network.FileDownloadTask;
import in.lorverex.imagesearchkeyboard.ui.custom.WrapContentStaggeredGridLayoutManager;
import in.lorverex.imagesearchkeyboard.ui.icons.IconClickListener;
import in.lorverex.imagesearchkeyboard.ui.icons.IconListAdapter;
import in.lorverex.imagesearchkeyboard.ui.images.ImageClickListener;
import in.lorverex.imagesearchkeyboard.ui.images.ImageListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The image search keyboard. Its view holds a query box, a message line, the image grid and a row
 * of tabs: search, recently sent images and one per downloaded sticker pack. A tapped image is
 * saved as a watermarked PNG and committed to the editor as content.
 */
public class ImageKeyboard extends InputMethodService implements ImageClickListener, IconClickListener, FileDownloadTask.Listener {

    /**
     * Must name the FileProvider that serves the images directory, since getUriForFile looks up
     * that provider's roots by this authority.
     */
    static final String FILE_PROVIDER_AUTHORITY = "in.lorverex.imagesearchkeyboard.fileprovider";
    /** Sent images kept in the images directory, newest first. */
    static final int RECENT_IMAGES = 20;

    private SharedPreferences prefs;
    private EditText queryText;
    private View messageBar;
    private View messageProgress;
    private TextView messageText;
    private ImageListAdapter imageAdapter;
    private IconListAdapter iconAdapter;
    /**
     * Position 0 is the search tab and position 1 the recent images; the icon adapter was given
     * this same list, so it is changed in place and never replaced.
     */
    private final List<StickerPack> tabs = new ArrayList<>();

    @Override
    public View onCreateInputView() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        View view = getLayoutInflater().inflate(R.layout.keyboard_view, null);

        queryText = view.findViewById(R.id.search_query);
        messageBar = view.findViewById(R.id.message_bar);
        messageProgress = view.findViewById(R.id.message_progress);
        messageText = view.findViewById(R.id.message_text);

        view.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(queryText.getText().toString().trim());
            }
        });

        // The layout setting is stored as a string, so a stored "3" gives a three-column grid.
        int columns = Integer.parseInt(pref(R.string.key_layout, R.string.pref_image_layout_default_value));
        RecyclerView imageList = view.findViewById(R.id.image_list);
        imageList.setLayoutManager(new WrapContentStaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        // Built on the shared SearchState list, which the rest of the class clears and refills
        // before notifying this adapter.
        imageAdapter = new ImageListAdapter(SearchState.imageResults, this);
        imageList.setAdapter(imageAdapter);

        RecyclerView iconList = view.findViewById(R.id.icon_list);
        iconList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        iconAdapter = new IconListAdapter(tabs, this);
        iconList.setAdapter(iconAdapter);
        return view;
    }

    /**
     * The tabs are read again each time the keyboard shows, so packs downloaded meanwhile appear.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Cleared first so repeated showings don't stack duplicate tabs; the two fixed tabs keep
        // the positions that displayImages and onIconClick rely on.
        tabs.clear();
        tabs.add(new StickerPack(R.drawable.ic_tab_search));
        tabs.add(new StickerPack(R.drawable.ic_tab_recent));
        for (File folder : FileUtils.listStickerFiles(this)) {
            File[] stickers = FileUtils.listImages(folder);
            // A folder whose image listing is null gets no tab.
            if (stickers == null) {
                continue;
            }
            // The tab's size is the sum of its sticker byte lengths, so stickers of 3000 and 5000
            // bytes give 8000.
            int size = 0;
            for (File sticker : stickers) {
                size += sticker.length();
            }
            tabs.add(new StickerPack(folder.getAbsolutePath(), folder.getName(), stickers.length, size));
        }
        iconAdapter.notifyDataSetChanged();
    }

    private String pref(int keyId, int defaultId) {
        return prefs.getString(getString(keyId), getString(defaultId));
    }

    void search(String query) {
        // Emptiness is checked before characters, so a query of only spaces, trimmed to empty by
        // the button handler, gets the typing prompt.
        if (query.isEmpty()) {
            showMessage("Type something to search", false);
        } else if (UiHelpers.hasInvalidChars(query)) {
            showMessage("Only letters, digits and spaces can be searched", false);
        } else {
            SearchState.searchQuery = query;
            showMessage("Searching...", true);
            // Uri.encode percent-encodes the query, so "brown dog" is sent as q=brown%20dog; the
            // other parameters are the stored setting strings as they are.
            String url = "https://www.googleapis.com/customsearch/v1?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&searchType=image"
                    + "&q=" + Uri.encode(query)
                    + "&safe=" + pref(R.string.key_safe_search, R.string.pref_safe_search_default_value)
                    + "&imgSize=" + pref(R.string.key_image_res, R.string.pref_image_res_default_value)
                    + "&num=" + pref(R.string.key_results_count, R.string.pref_results_count_default_value);
            new ImageSearchTask(this, url).execute();
        }
    }

    public void onSearchFailed() {
        if (ImageSearchTask.statusCode == 603) {
            showMessage("No internet connection", false);
        } else {
            showMessage("Search failed, please try again", false);
        }
    }

    /**
     * Serves both progress and final messages; with inProgress false only the text shows, without
     * the spinner.
     */
    public void showMessage(String message, boolean inProgress) {
        messageBar.setVisibility(View.VISIBLE);
        messageProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        messageText.setText(message);
    }

    private void hideMessage() {
        messageBar.setVisibility(View.GONE);
    }

    public void displayImages(JSONArray results) {
        // Read on every call, so a changed thumbnail setting also applies when the search tab
        // re-shows stored results.
        boolean fullThumbnails = "Yes".equals(pref(R.string.key_thumb_res, R.string.pref_thumb_res_default_value));
        SearchState.imageResults.clear();
        for (int i = 0; i < results.length(); i++) {
            SearchState.imageResults.add(new ImageItem(results.optJSONObject(i), fullThumbnails));
        }
        // Tab 0 is the search tab; selecting it also refreshes the grid for the refilled list.
        selectTab(0);
        hideMessage();
    }

    private void selectTab(int position) {
        // Both adapters are notified because the selection and the shared lists change in place.
        iconAdapter.selectedPosition = position;
        iconAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIconClick(StickerPack item, int position) {
        // The search tab re-shows the last JSON results when there are any, else an empty grid;
        // any other kind-701 item lists the sent images, and every other item lists its pack's
        // files.
        if (item.kind == 701 && item.packId == R.drawable.ic_tab_search) {
            if (SearchState.jsonResults != null) {
                displayImages(SearchState.jsonResults);
            } else {
                SearchState.imageResults.clear();
                selectTab(position);
            }
            return;
        }
        File[] files = item.kind == 701 ? FileUtils.listImageFiles(this) : FileUtils.listStickerPackFiles(this, item.name);
        SearchState.imageResults.clear();
        for (File file : files) {
            SearchState.imageResults.add(new ImageItem(file.getAbsolutePath(), true));
        }
        selectTab(position);
        // An empty tab shows a message instead of a blank grid.
        if (files.length == 0) {
            showMessage("Nothing here yet", false);
        } else {
            hideMessage();
        }
    }

    /**
     * A search result is downloaded first; a recent image is sent as it is; a sticker is sent
     * like a downloaded image.
     */
    @Override
    public void onImageClick(ImageItem item) {
        // Items built from a file path carry that path in title and are placeholders; search
        // results are downloaded into the cache directory and arrive in onDownloaded.
        if (!item.isPlaceholder) {
            showMessage("Downloading...", true);
            new FileDownloadTask(this).execute(item.imageUrl, new File(getCacheDir(), "download").getAbsolutePath(), "0");
        } else {
            File file = new File(item.title);
            // A file already in the images directory is a recent image and is committed unchanged;
            // anything else, such as a sticker, is decoded and saved again, so it also becomes a
            // recent image.
            if (file.getParentFile().equals(FileUtils.getImagesDir(this))) {
                commitImage(file);
            } else {
                sendImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
    }

    @Override
    public void onDownloaded(String path, int requestId) {
        // A path equal to ERROR is treated as a failed download.
        if (path.equals("ERROR")) {
            showMessage("Download failed! Check network", false);
        } else {
            sendImage(BitmapFactory.decodeFile(path));
        }
    }

    private void sendImage(Bitmap image) {
        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which ends here
        // with a message.
        if (image == null) {
            showMessage("Could not read the image", false);
            return;
        }
        // A random 12-character name keeps each sent image in its own file.
        File file = new File(FileUtils.getImagesDir(this), UiHelpers.randomString(12) + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            UiHelpers.addLogoWatermark(getResources(), image).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            showMessage("Could not save the image", false);
            return;
        }
        // Trimming after the write counts the new file among the RECENT_IMAGES kept, so with 20
        // older files the new one pushes out the oldest.
        FileUtils.trimImages(this, RECENT_IMAGES);
        commitImage(file);
    }

    private void commitImage(File file) {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        boolean takesPng = false;
        if (editorInfo != null) {
            for (String type : EditorInfoCompat.getContentMimeTypes(editorInfo)) {
                takesPng |= ClipDescription.compareMimeTypes("image/png", type);
            }
        }
        if (!takesPng) {
            showMessage("This app does not take images here", false);
            return;
        }
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots.
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file);
        InputContentInfoCompat content = new InputContentInfoCompat(uri,
                new ClipDescription(file.getName(), new String[]{"image/png"}), null);
        int flags = 0;
        // From API 25 the commit flag grants the editor temporary read access; on older versions
        // the URI is granted to the editor's package directly, or it could not open the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            flags = InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
        } else {
            grantUriPermission(editorInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        InputConnectionCompat.commitContent(getCurrentInputConnection(), editorInfo, content, flags, null);
        // Clears "Downloading..." or any earlier message once the commit is sent.
        hideMessage();
    }
}
