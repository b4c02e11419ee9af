/*
 * Answers read-only requests for sticker packs kept as folders in the stickers directory: metadata
 * for all packs or for one pack, the sticker file names of a pack, and file opens for a pack's
 * images. Pack folders are read on the first request and cached until reloadStickerPacks runs
 * again. Every lookup by identifier goes through that cached list, so a folder without logo.png,
 * or one added after the last read, is never found.
 */
package in.lorverex.imagesearchkeyboard.wastickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import in.lorverex.imagesearchkeyboard.model.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the downloaded sticker packs to WhatsApp under its sticker-pack contract. Each folder in
 * the stickers directory is a pack: its name is the identifier, logo.png the tray icon and its
 * other images the stickers.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * Must match the provider's declared authority, because every URI pattern below is registered
     * under it.
     */
    public static final String AUTHORITY = "in.lorverex.imagesearchkeyboard.stickercontentprovider";
    private static final String METADATA = "metadata";
    private static final String STICKERS = "stickers";
    private static final String STICKERS_ASSET = "stickers_asset";
    private static final String TRAY_ICON = "logo.png";

    private static final int METADATA_ALL = 1;
    private static final int METADATA_SINGLE = 2;
    private static final int STICKERS_OF_PACK = 3;
    private static final int ASSET = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_ALL);
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_SINGLE);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_OF_PACK);
        MATCHER.addURI(AUTHORITY, STICKERS_ASSET + "/*/*", ASSET);
    }

    /**
     * Column order is fixed because packCursor fills rows by position, so a new column needs its
     * value at the same index there.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link",
            "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website",
            "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
            "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    /**
     * Null until the first read, and guarded by this provider's monitor through the two
     * synchronized methods.
     */
    private List<File> packs;

    @Override
    public boolean onCreate() {
        // Nothing is read from disk here; packs are loaded on the first request.
        return true;
    }

    /**
     * Re-reads the pack folders, so a pack written after the last read is listed.
     */
    public synchronized void reloadStickerPacks() {
        // A new list is swapped in instead of clearing the old one, so a caller still iterating
        // the list it got earlier sees no change.
        packs = new ArrayList<>();
        for (File dir : FileUtils.listStickerFiles(getContext())) {
            // Plain files, and folders without a logo.png file, are left out.
            if (dir.isDirectory() && new File(dir, TRAY_ICON).isFile()) {
                packs.add(dir);
            }
        }
    }

    private synchronized List<File> getPacks() {
        if (packs == null) {
            reloadStickerPacks();
        }
        return packs;
    }

    private File findPack(String identifier) {
        for (File pack : getPacks()) {
            if (pack.getName().equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA_ALL:
                return packCursor(getPacks());
            case METADATA_SINGLE: {
                // An unknown identifier gives an empty cursor rather than an error.
                File pack = findPack(uri.getLastPathSegment());
                List<File> found = new ArrayList<>();
                if (pack != null) {
                    found.add(pack);
                }
                return packCursor(found);
            }
            case STICKERS_OF_PACK: {
                MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
                File pack = findPack(uri.getLastPathSegment());
                if (pack != null) {
                    // Each sticker row carries an empty emoji value.
                    for (File sticker : FileUtils.listImages(pack)) {
                        cursor.addRow(new Object[]{sticker.getName(), ""});
                    }
                }
                return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private MatrixCursor packCursor(List<File> packs) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (File pack : packs) {
            // A folder named party gives party, party, the publisher, logo.png, six empty links,
            // the folder's modification time as a string and two zero flags; the time serves as
            // image_data_version, so it changes whenever the folder's modification time does.
            cursor.addRow(new Object[]{pack.getName(), pack.getName(), "LorveRex", TRAY_ICON,
                    "", "", "", "", "", "", String.valueOf(pack.lastModified()), 0, 0});
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // For stickers_asset/party/smile.png the segments are stickers_asset, party and smile.png,
        // so index 1 names the pack and index 2 the file.
        List<String> segments = uri.getPathSegments();
        File pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        if (pack != null) {
            // Only the tray icon and the listed stickers are served, never another path.
            File file = new File(pack, fileName);
            if ((fileName.equals(TRAY_ICON) && file.isFile()) || Arrays.asList(FileUtils.listImages(pack)).contains(file)) {
                // Opened read-only with unknown length, so the whole file is readable from offset
                // 0.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
        // Unknown packs and unlisted file names both end here.
        throw new FileNotFoundException("No such sticker: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA_ALL:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_SINGLE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_OF_PACK:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case ASSET:
                // The type follows the extension regardless of case: SMILE.WEBP gives image/webp,
                // any other name image/png.
                return uri.getLastPathSegment().toLowerCase().endsWith(".webp") ? "image/webp" : "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Packs change only on disk, so each write operation throws.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
