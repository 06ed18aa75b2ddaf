/*
 * Lists the beacons that the store reports as having location data, as cards of
 * NearbyBeaconAdapter. onCreateView builds the list and an empty adapter. Each onResume refills
 * that adapter from RevelDAO and switches between the list and the empty message, so changes made
 * while the screen was away show on return.
 */
package com.soldavan.adhawk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.adapter.NearbyBeaconAdapter;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.utils.DividerItemDecoration;

import java.util.ArrayList;

/**
 * The stored beacons that have coordinates, read again on every resume.
 */
public class LocationsFragment extends Fragment {
    private static final String LOG_TAG = LocationsFragment.class.getSimpleName();

    private RecyclerView list;
    private TextView empty;
    private NearbyBeaconAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_list, container, false);

        empty = (TextView) rootView.findViewById(R.id.card_list_empty);
        empty.setText(R.string.main_locations_empty);

        list = (RecyclerView) rootView.findViewById(R.id.card_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Starts empty; onResume fills it, and it runs after onCreateView.
        adapter = new NearbyBeaconAdapter(getActivity(), R.layout.nearby_beacon_card, new ArrayList<Beacon>());
        list.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear, refill and notify once, so the list shows exactly the store's current beacons
        // with no duplicates left from an earlier resume.
        adapter.clear();
        for (Beacon beacon : RevelDAO.getInstance(getActivity()).getBeaconsWithLocationData()) {
            adapter.add(beacon);
        }
        adapter.notifyDataSetChanged();

        // Exactly one of the list and the empty message is visible at a time.
        if (adapter.getItemCount() > 0) {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }
}
