/*
 * Callback that receives the image item whose row was tapped in the image list.
 */
package in.lorverex.imagesearchkeyboard.ui.images;

import in.lorverex.imagesearchkeyboard.model.SearchModels.ImageItem;

public interface ImageClickListener {
    void onImageClick(ImageItem item);

}
