/*
 * Adapter for a row of sticker-pack tab icons that dims every icon except the one at
 * selectedPosition and forwards taps to an IconClickListener. Icons load through Picasso, either
 * from a drawable id or from a logo file on disk, depending on the pack's kind. The adapter never
 * changes selectedPosition itself; the owner sets it and notifies the adapter so the affected rows
 * rebind.
 */
package in.lorverex.imagesearchkeyboard.ui.icons;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.SearchModels.StickerPack;

import java.io.File;
import java.util.List;

public class IconListAdapter extends RecyclerView.Adapter {

    private final List<StickerPack> items;
    private final IconClickListener listener;
    private Context context;
    /**
     * Public and starts at 0, so the first icon is highlighted until the owner changes it.
     */
    public int selectedPosition = 0;

    public IconListAdapter(List<StickerPack> items, IconClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sticker_icon_item, parent, false);
        return new IconViewHolder(view);
    }

    /**
     * Alpha is set on every bind: with selectedPosition 2, row 2 is drawn at 1.0 and rows 0, 1 and
     * 3 at 0.65. A kind other than 701 or 702 starts no image load.
     */
    public void bind(final IconViewHolder holder, int position) {
        holder.item = items.get(position);


        if (selectedPosition == position)
            holder.thumbnail.setAlpha(1.0f);
        else
            holder.thumbnail.setAlpha(.65f);

        // 701: tab known by its drawable id, 702: pack stored on the device
        if (holder.item.kind == 701)
            Picasso.with(context).load(holder.item.packId).placeholder(holder.item.packId).into(holder.thumbnail);
        else if (holder.item.kind == 702)
            Picasso.with(context).load(new File(holder.item.logoPath)).into(holder.thumbnail);

        // The tap reports holder.item and the position at tap time, not the position that bind
        // received.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != listener) {
                    listener.onIconClick(holder.item, holder.getAdapterPosition());
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((IconViewHolder) holder, position);
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final View rootView;
        public StickerPack item;

        public IconViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            rootView = view;
        }


        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
