/*
 * Plain data holders: ImageItem describes one image search result or a placeholder row, and
 * StickerPack describes a sticker pack built from a local folder, a JSON record or a bare pack id.
 * All fields are public and filled in constructors. Each StickerPack constructor sets kind to a
 * different code, so callers can tell which path built it.
 */
package in.lorverex.imagesearchkeyboard.model;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchModels {

    public static class ImageItem {
        public String imageUrl;
        public String thumbnailUrl;

        public String title, label;
        public boolean isPlaceholder = false;
        public int byteSize;
        public boolean isLocal = false;
        public int width;
        public int height;

        /**
         * Reads "link" and the nested "image" object. When thumbnail is true, the full link
         * doubles as the thumbnail. A missing byteSize leaves 0. Any other JSONException stops
         * filling at that point and leaves later fields at their defaults; for example, a missing
         * height leaves height 0.
         */
        public ImageItem(JSONObject resultObject, boolean thumbnail) {
            try {
                JSONObject imageObject = resultObject.getJSONObject("image");
                if (thumbnail) {
                    thumbnailUrl = resultObject.getString("link");
                } else {
                    thumbnailUrl = imageObject.getString("thumbnailLink");
                }
                imageUrl = resultObject.getString("link");
                try {
                    byteSize = imageObject.getInt("byteSize");
                } catch (Exception ignored) {
                }
                width = imageObject.getInt("width");
                height = imageObject.getInt("height");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Placeholder with no URLs. label starts equal to title, and byteSize 0 makes formatSize
         * return "".
         */
        public ImageItem(String title, boolean isLocal) {
            this.title = title;
            this.label = title;
            byteSize = 0;
            isPlaceholder = true;
            this.isLocal = isLocal;
        }

        @Override
        public String toString() {
            // Yields the image URL, which is null for placeholders.
            return imageUrl;
        }

        public String formatSize() {
            // Integer division truncates: 1500 bytes gives "1 KB", 500 gives "0 KB", and 0 gives
            // "".
            return byteSize == 0 ? "" : String.valueOf(byteSize / 1024) + " KB";
        }
    }

    public static class StickerPack {
        public String name;
        public String folder;
        public String logoPath;
        public String folderName;
        public String category;

        public String fileUrl;
        public String logoUrl;

        public int count, size;
        public int packId;
        public int kind;

        public StickerPack(String folderPath, String packName, int count, int size) {
            this.name = packName;
            this.folder = folderPath;
            // The logo is expected as logo.png inside the pack folder, which is the same name
            // listImages skips.
            this.logoPath = this.folder + File.separator + "logo.png";
            this.count = count;
            this.size = size;
            this.kind = 702;
        }

        /**
         * Every key is required, so a missing one throws out of the constructor. The file and logo
         * names are appended to a fixed host base URL.
         */
        public StickerPack(JSONObject json) throws JSONException {
            this.name = json.getString("name");
            this.folderName = json.getString("folder_name");
            this.count = json.getInt("count");
            this.size = json.getInt("size");
            this.category = json.getString("category");
            this.fileUrl = "https://sticker-host.example/stickers/" + json.getString("file_url");
            this.logoUrl = "https://sticker-host.example/stickers/" + json.getString("logo_url");
            this.kind = 703;
        }

        /**
         * Only the id is meaningful here; name, count and size are blank or zero.
         */
        public StickerPack(int packId) {
            this.name = "";
            this.count = 0;
            this.size = 0;
            this.packId = packId;
            this.kind = 701;
        }

        public String formatSize() {
            // Truncates like ImageItem.formatSize, but a size of 0 still shows "0 KB".
            return String.valueOf(this.size / 1024) + " KB";
        }

        public String countText() {
            return String.valueOf(this.count) + " stickers";
        }

        public String getName() {
            return this.name;
        }
    }
}
