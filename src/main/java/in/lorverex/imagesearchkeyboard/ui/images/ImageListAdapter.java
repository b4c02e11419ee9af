/*
 * Adapter that shows image search results as thumbnails with a size label and a progress overlay,
 * and forwards a tap on a row to an ImageClickListener with that row's item. Placeholder items
 * load from a local file and hide both size and progress; other items load from their thumbnail
 * URL with the overlay shown. The list is used by reference, so the owner changes it and notifies
 * the adapter.
 */
package in.lorverex.imagesearchkeyboard.ui.images;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.lorverex.imagesearchkeyboard.R;
import in.lorverex.imagesearchkeyboard.model.SearchModels.ImageItem;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter {

    private final List<ImageItem> items;
    private final ImageClickListener listener;
    /**
     * Set in createImageViewHolder from the parent and used by bind for Picasso.
     */
    private Context context;

    public ImageListAdapter(List<ImageItem> items, ImageClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_imageitem, parent, false);
        return new ImageViewHolder(view);
    }

    public void bind(final ImageViewHolder holder, int position) {
        holder.item = items.get(position);
        // For placeholders the title field holds a file path, not a display title.
        if (holder.item.isPlaceholder) {
            File file = new File(holder.item.title);
            Picasso.with(context).load(file).into(holder.thumbnail);
            holder.sizeText.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
        } else {
            // The progress overlay is shown for every remote item; in this adapter only binding a
            // placeholder hides it.
            holder.progressView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(holder.item.thumbnailUrl).into(holder.thumbnail);
            // If formatSize throws, the label becomes INVISIBLE rather than GONE, so it keeps its
            // space in the layout.
            try {
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.sizeText.setText(holder.item.formatSize());
            } catch (Exception e) {
                holder.sizeText.setVisibility(View.INVISIBLE);
            }
        }

        // Set again on each bind; the listener gets holder.item as it stands at tap time.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onImageClick(holder.item);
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
        return createImageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ImageViewHolder) holder, position);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView thumbnail;
        public final TextView sizeText;
        public final LinearLayout progressView;

        public ImageItem item;

        public ImageViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            sizeText = view.findViewById(R.id.tv_size);
            progressView = view.findViewById(R.id.ll_progressView);
            rootView = view;
        }

        @Override
        public String toString() {
            return super.toString() + " ''";
        }
    }
}
