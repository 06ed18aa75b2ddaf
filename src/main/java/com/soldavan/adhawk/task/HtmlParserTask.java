/*
 * Loads a web page's title into a TextView and shares results across all instances through a
 * static map keyed by URL. The map holds "running" while a fetch is under way and the title once
 * it finishes, so later tasks for that URL reuse the stored title. A failed download or parse
 * stores and shows the fallback "Webpage".
 */
package com.soldavan.adhawk.task;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.soldavan.adhawk.activity.MainActivity;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlParserTask extends AsyncTask<String, Void, String> {

    private static final String LOG_TAG = HtmlParserTask.class.getSimpleName();

    private static ConcurrentMap concurrentMap = new ConcurrentHashMap();
    private final OkHttpClient client = new OkHttpClient();
    private final TextView textView;

    public HtmlParserTask(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected String doInBackground(String... params) {
        if(concurrentMap.containsKey(params[0])){
            if(concurrentMap.get(params[0]).equals("running")) {
                // A task that finds another fetch of the same URL in progress cancels itself.
                // AsyncTask then skips onPostExecute, so this task's TextView is left unchanged.
                this.cancel(true);
                return null;
            } else {
                return (String) concurrentMap.get(params[0]);
            }
        }
        concurrentMap.putIfAbsent(params[0], "running");
        try {
            Document doc = Jsoup.connect(params[0]).get();
            concurrentMap.put(params[0], doc.title());
            return doc.title();
        } catch (Exception e){
            if(MainActivity.LOG_ENABLED) {
                Log.w(LOG_TAG, e);
            }
            concurrentMap.put(params[0], "Webpage");
            return "Webpage";
        }
    }

    @Override
    protected void onPostExecute(String title){
        super.onPostExecute(title);
        textView.setText(title);
    }
}
