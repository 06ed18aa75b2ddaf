/*
 * Fetches all playlists for an API key on a background thread and keeps only those whose group
 * name matches the first argument, ignoring case. The filtered list goes to the OnCompleted
 * listener on the UI thread. Any exception while fetching or filtering, including one from a null
 * result, yields an empty list instead, so the listener never receives null.
 */
package com.soldavan.adhawk.task;

import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.api.Playlist;
import com.soldavan.api.service.PlaylistService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomPlaylistsTask extends AsyncTask<String, Void, List<Playlist>> {

    private static final String LOG_TAG = CustomPlaylistsTask.class.getSimpleName();

    private String apiKey;

    private OnCompleted listener;

    public CustomPlaylistsTask(String apiKey, OnCompleted listener){
        this.apiKey = apiKey;
        this.listener = listener;
    }

    @Override
    protected List<Playlist> doInBackground(String... strings) {
        PlaylistService service = new PlaylistService.Builder()
                .setApiKey(apiKey)
                .build();
        List<Playlist> playlists;
        try {
            playlists = service.getPlaylists();
            Iterator<Playlist> it = playlists.iterator();
            while (it.hasNext()){
                // strings[0] is the group to keep. Removing through the iterator filters the list
                // in place without a ConcurrentModificationException.
                if(!strings[0].equalsIgnoreCase(it.next().getGroupName())){
                    it.remove();
                }
            }
        } catch (Exception e) {
            if(MainActivity.LOG_ENABLED) {
                Log.w(LOG_TAG, e);
            }
            playlists = new ArrayList<Playlist>();
        }
        return playlists;
    }

    @Override
    protected void onPostExecute(List<Playlist> playlists){
        listener.OnCompleted(playlists);
    }

    public interface OnCompleted{
        public void OnCompleted(List<Playlist> playlists);
    }

}
