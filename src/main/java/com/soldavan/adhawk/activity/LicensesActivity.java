/*
 * Shows a read-only list of libraries with their licence texts, two text lines per row. onCreate
 * pairs the two string arrays by index into row maps keyed "name" and "license". SimpleAdapter
 * then binds each row to the platform two-line list item. The action bar's home arrow returns like
 * Back.
 */
package com.soldavan.adhawk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soldavan.adhawk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the open-source libraries the app uses, each with its licence. Names and licences are the
 * paired arrays licenses_names and licenses_terms.
 */
public class LicensesActivity extends ActionBarActivity {
    private static final String LOG_TAG = LicensesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        ActionBar bar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the activity's theme must supply an
        // action bar or this line throws.
        bar.setDisplayHomeAsUpEnabled(true);

        String[] names = getResources().getStringArray(R.array.licenses_names);
        String[] terms = getResources().getStringArray(R.array.licenses_terms);
        List<Map<String, String>> rows = new ArrayList<>();
        // The row count follows names. terms must hold at least as many entries or terms[i]
        // throws; any extra terms are never shown.
        for (int i = 0; i < names.length; i++) {
            Map<String, String> row = new HashMap<>();
            row.put("name", names[i]);
            row.put("license", terms[i]);
            rows.add(row);
        }

        ListView list = (ListView) findViewById(R.id.licenses_list);
        // The from keys and the to ids pair up by position: "name" fills text1 and "license" fills
        // text2 of simple_list_item_2.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "license"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
