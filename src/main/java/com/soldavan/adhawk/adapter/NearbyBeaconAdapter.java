/*
 * Binds beacons to RecyclerView cards built from a layout chosen by the caller, showing name,
 * trimmed address and an icon loaded through the shared ImageLoader. The adapter does not copy the
 * list it is given, and clear and add change that list without notifying. Callers therefore refill
 * it and then call notifyDataSetChanged themselves, as LocationsFragment does. A click starts
 * ViewBeaconActivity with the beacon's id and name.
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
import com.soldavan.adhawk.lib.Beacon;

import java.util.List;

/**
 * Shows one card per beacon (name, readable address and icon); a tap opens the beacon's detail.
 * The list handed in is the one the adapter shows and changes through clear and add.
 */
public class NearbyBeaconAdapter extends RecyclerView.Adapter<NearbyBeaconAdapter.ViewHolder> {
    private static final String LOG_TAG = NearbyBeaconAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Inflated for every card, so it must contain the nearby_beacon_name, nearby_beacon_address
     * and nearby_beacon_icon views the holder looks up.
     */
    private final int layoutResource;
    private final List<Beacon> beacons;

    public NearbyBeaconAdapter(Context context, int layoutResource, List<Beacon> beacons) {
        this.context = context;
        this.layoutResource = layoutResource;
        this.beacons = beacons;
    }

    public void clear() {
        // No notify here; calling notifyDataSetChanged after the batch of changes is left to the
        // caller.
        beacons.clear();
    }

    public void add(Beacon beacon) {
        beacons.add(beacon);
    }

    @Override
    public int getItemCount() {
        return beacons.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Beacon beacon = beacons.get(position);

        holder.name.setText(beacon.getName());
        // trim strips leading and trailing whitespace from the address; getReadableAddress must
        // not return null.
        holder.address.setText(beacon.getReadableAddress().trim());

        // Holders are recycled, so the placeholder goes in first. Without it, a card would show
        // the previous beacon's icon while loading, or when this beacon has no icon URL.
        holder.icon.setImageResource(R.drawable.no_image_available);
        if (beacon.getIconUrl() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(beacon.getIconUrl(), holder.icon);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewBeaconActivity.class);
                // The detail screen gets only the id to look the beacon up by, and the name for
                // its title.
                intent.putExtra("beacon_id", beacon.getId());
                intent.putExtra("beacon_name", beacon.getName());
                context.startActivity(intent);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.nearby_beacon_name);
            address = (TextView) itemView.findViewById(R.id.nearby_beacon_address);
            icon = (ImageView) itemView.findViewById(R.id.nearby_beacon_icon);
        }
    }
}
