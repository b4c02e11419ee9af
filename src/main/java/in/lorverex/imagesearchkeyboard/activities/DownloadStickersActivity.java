/*
 * Lists downloadable sticker packs and lets the user download or remove each one on the device.
 * onCreate shows a spinner and starts a JSON request. onJson turns the "stickers" array into
 * packs, marks those already unpacked in the stickers directory, and fills a two-column grid. A
 * tap either downloads the pack's zip, which onDownloaded unpacks on a worker thread, or deletes
 * its folder; each change sets the pack's kind and refreshes that grid cell by position. When the
 * "msg_val" preference is false, an interstitial ad is requested three seconds after creation.
 */
package in.lorverex.imagesearchkeyboard.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.FileUtils;
import in.lorverex.imagesearchkeyboard.model.SearchModels;
import in.lorverex.imagesearchkeyboard.model.UiHelpers;
import in.lorverex.imagesearchkeyboard.network.FileDownloadTask;
import in.lorverex.imagesearchkeyboard.network.JsonDownloadTask;
import in.lorverex.imagesearchkeyboard.ui.download.StickerActionListener;
import in.lorverex.imagesearchkeyboard.ui.download.StickerDownloadAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStickersActivity extends AppCompatActivity implements FileDownloadTask.Listener, JsonDownloadTask.JsonCallback, StickerActionListener {

    /**
     * Built once in onCreate, shown when a download starts and dismissed in onDownloaded; it
     * cannot be cancelled, so the user waits for the zip.
     */
    ProgressDialog progressDialog;
    private SharedPreferences prefs;

    /**
     * Whatever the tap does, a rating prompt is scheduled two seconds later for users who have not
     * rated yet.
     */
    @Override
    public void onItemClick(final SearchModels.StickerPack pack, final int position) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!prefs.getBoolean("user_rated", false)) {
                    UiHelpers.showRatingDialog(context, prefs);
                }
            }
        }, 2000);


        // kind 703: pack not on the device yet, 702: pack already downloaded
        if (pack.kind == 703) {
            // The third argument carries the grid position as a string so onDownloaded can update
            // the right pack; the zip is saved as folderName plus ".zip" in the stickers
            // directory.
            FileDownloadTask fileDownloadTask = new FileDownloadTask(this);
            fileDownloadTask.execute(pack.fileUrl, FileUtils.getStickersDir(context).getAbsolutePath() + File.separator + pack.folderName + ".zip", String.valueOf(position));
            progressDialog.show();
        } else {

            // Removal deletes the folder's files, the folder itself and the cache on a background
            // thread, while the pack is switched back to downloadable on the UI thread at once,
            // without waiting for the deletion.
            final File packDir = new File(FileUtils.getStickersDir(context), pack.folderName);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteChildren(packDir);
                    packDir.delete();
                    FileUtils.clearCache(DownloadStickersActivity.this.context);
                }
            }).start();
            stickers.get(position).kind = 703;
            stickerAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onWhatsappClick(SearchModels.StickerPack pack, int position) {
        UiHelpers.sendToWhatsApp(this, pack.folderName, pack.getName());
    }

    boolean adShown = false;
    int counter = 0;
    InterstitialAd interstitialAd;


    Context context;
    StickerDownloadAdapter stickerAdapter;
    RecyclerView stickersList;
    ProgressBar progressBar;

    /**
     * Backing list shared with the adapter. It is only appended to and changed in place, so a
     * position from the adapter indexes straight into it.
     */
    List<SearchModels.StickerPack> stickers = new ArrayList<>();


    String stickerFolder;
    String sampleStickerJson = "{\n" +
            "                    \"name\": \"Sample pack\",\n" +
            "                    \"folder_name\": \"sample_pack\",\n" +
            "                    \"count\": 24,\n" +
            "                    \"size\": 4000,\n" +
            "                    \"file_url\": \"http://google.com\",\n" +
            "                    \"logo_url\": \"https://upload.wikimedia.org/wikipedia/commons/7/7f/Wikipedia-logo-en.png\"\n" +
            "                }";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_stickers);

        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        setTitle("Download Stickers");

        try {
            // If the stickers directory cannot be made, a toast is shown and stickerFolder stays
            // null.
            stickerFolder = FileUtils.getStickersDir(context).getAbsolutePath();
        } catch (Exception e) {
            Toast.makeText(context, "Could not create folder", Toast.LENGTH_SHORT).show();
        }


        progressBar = findViewById(R.id.progressBar);

        stickersList = findViewById(R.id.downloadRecyclerView);
        stickersList.setLayoutManager(new GridLayoutManager(context, 2));
        stickerAdapter = new StickerDownloadAdapter(stickers, this);


        stickersList.setAdapter(stickerAdapter);


        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Downloading...");

        // Hides the grid behind the progress bar until onJson has filled the list.
        showProgress();
        JsonDownloadTask jsonDownloadTask = new JsonDownloadTask(this);
        jsonDownloadTask.execute("https://stickers.example/get_stickers?key=YOUR_API_KEY");





        // The ad is skipped once "msg_val" is true, which the donation screen sets after a
        // purchase.
        if (!prefs.getBoolean("msg_val", false)) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");


                    AdRequest adRequest = new AdRequest.Builder().build();

                    interstitialAd.loadAd(adRequest);


                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Shown as soon as loading finishes, no earlier than three seconds
                            // after onCreate.
                            interstitialAd.show();

                            adShown = true;
                        }
                    });
                }
            }, 3000);

        }

    }

    /**
     * INVISIBLE keeps the grid's space in the layout while the spinner shows; showStickers uses
     * GONE so the bar takes no room afterwards.
     */
    public void showProgress() {
        stickersList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showStickers() {
        stickersList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Receives the parsed reply to the request started in onCreate. A null result is only logged
     * and the spinner stays up; an "error" field is shown as a toast.
     */
    @Override
    public void onJson(JSONObject result) {

        if (result == null) {
            Log.wtf("RESULT", "NULL");
        } else if (result.has("error")) {
            try {
                Toast.makeText(context, result.getString("error"), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }

        } else {
            try {
                JSONArray jArray = result.getJSONArray("stickers");


                for (int i = 0; i < jArray.length(); i++) {
                    SearchModels.StickerPack sticker = new SearchModels.StickerPack(jArray.getJSONObject(i));

                    // Drops packs whose folder name is null or resolves outside the stickers
                    // directory, before any path is built from that name.
                    if (!isInStickersDir(sticker.folderName)) {
                        continue;
                    }

                    // A pack counts as downloaded when its unpacked folder exists, not its zip.
                    // Such packs get kind 702; the rest keep the kind the model gave them.
                    File downloadedFile = new File(stickerFolder + File.separator + sticker.folderName);

                    if (!downloadedFile.exists()) {
                        stickers.add(sticker);
                    } else {
                        sticker.kind = 702;
                        stickers.add(sticker);
                    }
                }

                showStickers();

                stickerAdapter.notifyDataSetChanged();


            } catch (JSONException e) {
                // A malformed entry ends the loop; packs added before it stay in the list, but the
                // grid is not revealed.
                Toast.makeText(context, "Unknown Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }


    /**
     * The task reports failure with the literal path "ERROR". Otherwise path is the downloaded zip
     * and position is the grid cell passed in onItemClick.
     */
    @Override
    public void onDownloaded(final String path, final int position) {

        if (progressDialog != null) {
            try {
                // Both calls sit in a try, so a dialog whose window is already gone cannot crash
                // this callback.
                progressDialog.dismiss();
                progressDialog.hide();
            } catch (Exception e) {

            }
        }

        if (path.equals("ERROR")) {
            Toast.makeText(context, "Download failed! Check network", Toast.LENGTH_SHORT).show();
        } else {

            final File file = new File(path);
            final String folder = file.getParent() + File.separator;
            final String name = file.getName();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Extraction runs next to the zip file, off the UI thread.
                    if (FileUtils.unzip(folder, name)) {

                        // On success the zip and any "__MACOSX" folder are removed, and the pack
                        // is then marked downloaded on the UI thread, where the list and adapter
                        // are changed.
                        new File(path).delete();

                        FileUtils.deleteAll(new File(folder + "__MACOSX"));

                        DownloadStickersActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stickers.get(position).kind = 702;
                                stickerAdapter.notifyItemChanged(position);
                            }
                        });

                    } else {
                        DownloadStickersActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Couldn't save file", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();

        }
    }


    public void openWhatStickers(View view) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.whatstickers.whatsapp.custom.sticker.maker.personal"));
        startActivity(i);
    }

    /**
     * Both paths are made canonical before comparing. With base "/x/stickers", the name "cats"
     * gives "/x/stickers/cats" and passes, while "../other" gives "/x/other" and fails. The
     * separator in the prefix also rejects a sibling such as "/x/stickers2". Any IO or runtime
     * error counts as outside.
     */
    private boolean isInStickersDir(String folderName) {
        if (folderName == null) {
            return false;
        }
        try {
            String base = FileUtils.getStickersDir(context).getCanonicalPath();
            String target = new File(base, folderName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
