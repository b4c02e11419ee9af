package in.lorverex.imagesearchkeyboard.ui.icons;

import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;

/**
 * Receives the tapped pack and the holder's getAdapterPosition() at click time.
 */
public interface IconClickListener {
    void onIconClick(StickerPack item, int position);

}
