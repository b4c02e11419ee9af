/*
 * Binds a list of sticker packs to rows that show logo, name, size and count, with download,
 * delete and whatsapp buttons. Each button forwards its tap to a StickerActionListener with the
 * row's pack and its adapter position at tap time. The list is kept by reference, so the owner
 * changes it and notifies the adapter itself. onCreateViewHolder and onBindViewHolder only cast
 * and delegate to the typed helpers createDownloadViewHolder and bind.
 */
package in.lorverex.imagesearchkeyboard.ui.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;

import java.util.List;

public class StickerDownloadAdapter extends RecyclerView.Adapter {

    private final List<StickerPack> items;
    private final StickerActionListener listener;
    /**
     * Captured from the parent in createDownloadViewHolder and used by bind for Picasso, so bind
     * relies on a holder having been created first.
     */
    private Context context;

    public StickerDownloadAdapter(List<StickerPack> items, StickerActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public DownloadViewHolder createDownloadViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sticker_download_item, parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Every button's visibility is set on each call because holders are recycled; for example,
     * kind 702 with category "whatsapp" shows delete and whatsapp and hides download, while any
     * kind other than 702 shows only download.
     */
    public void bind(final DownloadViewHolder holder, int position) {
        final StickerPack item = items.get(position);
        holder.item = item;
        Picasso.with(context).load(holder.item.logoUrl).into(holder.thumbnail);
        holder.whatsappButton.setVisibility(View.GONE);
        // 702: pack is already stored on the device
        if (item.kind == 702) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            if (item.category.equals("whatsapp")) {
                holder.whatsappButton.setVisibility(View.VISIBLE);
            } else {
                holder.whatsappButton.setVisibility(View.GONE);
            }
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }
        // Download and delete both report onItemClick, so the listener tells the two apart by the
        // pack's kind.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // The listener reads holder.item and getAdapterPosition at tap time, so a
                    // rebound holder reports its current pack; the position is
                    // RecyclerView.NO_POSITION (-1) if the row has just been removed.
                    listener.onItemClick(holder.item, holder.getAdapterPosition());
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onItemClick(holder.item, holder.getAdapterPosition());
                }
            }
        });
        holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onWhatsappClick(holder.item, holder.getAdapterPosition());
                }
            }
        });
        // Size, name and count text come from the pack's own formatting methods on every bind.
        holder.sizeText.setText(holder.item.formatSize());
        holder.nameText.setText(holder.item.getName());
        holder.countText.setText(holder.item.countText());
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDownloadViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((DownloadViewHolder) holder, position);
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView thumbnail;
        public final TextView sizeText;
        public final TextView countText;
        public final TextView nameText;
        public final Button downloadButton;
        public final Button deleteButton;
        public final Button whatsappButton;

        /**
         * Reassigned on each bind; the click listeners read this field instead of the position
         * passed to bind.
         */
        public StickerPack item;

        public DownloadViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            sizeText = view.findViewById(R.id.tv_size);
            countText = view.findViewById(R.id.tv_count);
            nameText = view.findViewById(R.id.tv_name);
            downloadButton = view.findViewById(R.id.btn_download);
            deleteButton = view.findViewById(R.id.btn_delete);
            whatsappButton = view.findViewById(R.id.btn_whatsapp);
            rootView = view;
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
