/*
 * Looks up a YouTube video's title through the oEmbed endpoint and shows it in a TextView. Results
 * are cached per video id in a static map shared by all instances, which holds the "running"
 * marker during a request and the parsed YouTubeInfo after it. A failure removes the entry so a
 * later task retries, and it cancels the task so onPostExecute does not run.
 */
package com.soldavan.adhawk.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.utils.YouTubeInfo;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class YouTubeInfoTask extends AsyncTask<String, Void, YouTubeInfo> {

    private static final String LOG_TAG = YouTubeInfoTask.class.getSimpleName();

    private static ConcurrentMap concurrentMap = new ConcurrentHashMap();
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private final TextView textView;

    public YouTubeInfoTask(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected YouTubeInfo doInBackground(String... params) {
        if (concurrentMap.containsKey(params[0])) {
            // A task that finds another request for the same id in flight cancels itself and
            // leaves its TextView untouched.
            if (concurrentMap.get(params[0]).equals("running")) {
                this.cancel(true);
                return null;
            } else {
                return (YouTubeInfo) concurrentMap.get(params[0]);
            }
        }
        concurrentMap.putIfAbsent(params[0], "running");
        // The id is wrapped in a watch URL and percent-encoded as the url query value. For the id
        // "abc" the request carries url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dabc together
        // with format=json.
        Request request = new Request.Builder()
                .url("http://www.youtube.com/oembed?url="
                        + Uri.encode("https://www.youtube.com/watch?v=" + params[0]) + "&format=json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            String output = response.body().string();
            YouTubeInfo vidInfo = gson.fromJson(output, YouTubeInfo.class);
            concurrentMap.put(params[0], vidInfo);
            return vidInfo;
        } catch (Exception e) {
            this.cancel(true);
            concurrentMap.remove(params[0]);
            if (MainActivity.LOG_ENABLED) {
                Log.w(LOG_TAG, e);
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(YouTubeInfo youTubeInfo) {
        super.onPostExecute(youTubeInfo);
        textView.setText(youTubeInfo.getTitle());
    }

}
