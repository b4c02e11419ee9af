/*
 * Callbacks for sticker-pack rows: a general tap and a whatsapp-button tap, each given the pack
 * and its position.
 */
package in.lorverex.imagesearchkeyboard.ui.download;

import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;

public interface StickerActionListener {
    void onItemClick(StickerPack item, int position);

    void onWhatsappClick(StickerPack item, int position);
}
