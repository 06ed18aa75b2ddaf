/*
 * Base for card-list screens of media items. onCreateView builds the RecyclerView with an empty
 * MediaCardAdapter and sets the subclass's empty message. Each onResume asks the subclass for the
 * items from RevelDAO and hands them to the adapter. It then shows either the list or the message,
 * depending on whether any items came back.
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
import com.soldavan.adhawk.adapter.MediaCardAdapter;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of media cards read from the store on every resume; the subclass says which items and
 * which message shows when there are none.
 */
public abstract class MediaListFragment extends Fragment {

    private RecyclerView list;
    private TextView empty;
    private MediaCardAdapter adapter;

    /**
     * Called on every resume; must not return null, since the adapter calls size on the result.
     */
    protected abstract List<Media> loadMedias(RevelDAO db);

    /**
     * A string resource id, passed to TextView.setText.
     */
    protected abstract int getEmptyMessage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_list, container, false);

        empty = (TextView) rootView.findViewById(R.id.card_list_empty);
        empty.setText(getEmptyMessage());

        list = (RecyclerView) rootView.findViewById(R.id.card_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        adapter = new MediaCardAdapter(getActivity(), new ArrayList<Media>());
        list.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume shows store changes made while this screen was hidden, such as
        // items starred or redeemed elsewhere.
        adapter.setMedias(loadMedias(RevelDAO.getInstance(getActivity())));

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
