/*
 * Binds a list of media items to RecyclerView cards inflated from media_card. Each bind resets the
 * thumbnail to a placeholder before asking the shared ImageLoader for the real one, shows the
 * redeemed mark per item and attaches a click listener. A click starts ViewBeaconActivity with the
 * whole item as an extra. The list can be swapped later through setMedias, which redraws every
 * card.
 */
package com.soldavan.adhawk.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.activity.ViewBeaconActivity;
import com.soldavan.adhawk.lib.Media;

import java.util.List;

/**
 * One card per media item (thumbnail and title, and a mark when redeemed); a tap opens the item
 * alone in ViewBeaconActivity.
 */
public class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.ViewHolder> {

    private final Context context;
    private List<Media> medias;

    public MediaCardAdapter(Context context, List<Media> medias) {
        this.context = context;
        this.medias = medias;
    }

    public void setMedias(List<Media> medias) {
        // The list is kept by reference and must not be null, since getItemCount calls size on it.
        this.medias = medias;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Media media = medias.get(position);

        holder.title.setText(media.getTitle());
        holder.redeemed.setVisibility(media.isRedeemed() ? View.VISIBLE : View.GONE);

        // Holders are recycled, so the placeholder is set first. Without it, a card could keep the
        // previous item's thumbnail while the new one loads, or for good if the new item has no
        // URL.
        holder.thumb.setImageResource(R.drawable.no_image_available);
        // The loader is used only if it was initialised elsewhere; otherwise the placeholder
        // stays.
        if (media.getThumbUrl() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(media.getThumbUrl(), holder.thumb);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewBeaconActivity.class);
                // The Media object itself travels in the intent, so Media must be Parcelable or
                // Serializable for this putExtra to compile. Its title doubles as the screen name.
                intent.putExtra("single_media", media);
                intent.putExtra("beacon_name", media.getTitle());
                context.startActivity(intent);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView redeemed;

        public ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.media_card_thumb);
            title = (TextView) itemView.findViewById(R.id.media_card_title);
            redeemed = (TextView) itemView.findViewById(R.id.media_card_redeemed);
        }
    }
}
