/*
 * Shows the app's settings by placing SettingsFragment straight into the window content. It adds
 * an action bar home arrow that behaves as Back.
 */
package com.soldavan.adhawk.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.soldavan.adhawk.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment; the drawer's Settings section opens it.
 */
public class SettingsActivity extends ActionBarActivity {
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the theme must provide an action
        // bar.
        bar.setDisplayHomeAsUpEnabled(true);

        // SettingsFragment is a platform PreferenceFragment, so it goes through the platform
        // fragment manager. After a recreation the manager restores it by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance())
                    .commit();
        }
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
