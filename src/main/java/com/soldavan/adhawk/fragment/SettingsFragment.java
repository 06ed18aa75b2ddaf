/*
 * Builds the settings screen from a preference XML resource and wires each preference to an action
 * when the fragment is created. Click listeners open the licenses and intro screens, a web page, a
 * scan-interval dialog, a dialog for restoring paused beacons, and a database export. Change
 * listeners copy two text fields into shared preferences under keys of their own. The scan
 * interval and those two values live in the default shared preferences, read and written through
 * the prefs and prefsEditor fields that onCreate sets up. The restore dialog keeps parallel name
 * and id lists, plus the checked row indexes, in fields that are rebuilt each time it opens.
 */
package com.soldavan.adhawk.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.activity.IntroActivity;
import com.soldavan.adhawk.activity.LicensesActivity;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.RevelDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A preference fragment created without arguments; all of its state is set in onCreate and used by
 * the listeners created there.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Key for the beacon scan interval in milliseconds in the default shared preferences. The
     * dialog below writes only multiples of 5000 from 5000 to 60000, and reads fall back to 10000
     * when nothing is stored.
     */
    public static final String BEACON_SCAN_INTERVAL_SETTINGS = "beacon_scan_interval_settings";
    private RevelDAO db;
    /**
     * The default shared preferences and one editor taken from them, shared by the interval dialog
     * and both text-field listeners; both stay null if onCreate runs without an activity.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Parallel lists rebuilt from the paused beacons each time the restore dialog opens: position
     * i holds the name shown in row i and the internal id used for that row.
     */
    private List<String> names;
    private List<Integer> ids;

    /**
     * Row indexes the user has checked in the restore dialog, in the order they were checked.
     */
    private ArrayList<Integer> selectedItems;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Gives the list view the platform's light background colour instead of leaving the colour
        // to the theme.
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference tree must be inflated first, or the findPreference lookups below return
        // null.
        addPreferencesFromResource(R.xml.settings_layout);

        // Without an activity there are no shared preferences or database to bind, so every
        // listener is left unset.
        if(getActivity() != null){
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefsEditor  = prefs.edit();

            Preference debugInfo = findPreference("pref_debug_info");
            Preference scanInterval = findPreference("pref_scan_interval");
            Preference moreAbout = findPreference("more_at_adhawk");
            Preference introDisplay = findPreference("pref_intro_display");
            Preference restore = findPreference("restore_beacons");
            Preference licenses = findPreference("licenses");
            Preference appVersion = findPreference("app_version");
            Preference libVersion = findPreference("lib_version");
            Preference apiKey = findPreference("api_key_field");
            Preference confId = findPreference("conf_id_field");

            // licenses, restore, appVersion and libVersion are used without a null check, so the
            // XML must declare those keys; the other preferences are optional.
            licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent licenseIntent = new Intent(getActivity(), LicensesActivity.class);
                    startActivity(licenseIntent);
                    return true;
                }
            });

            // The version summaries are fixed strings here, not read from the installed package.
            appVersion.setSummary("1.1.93 release");

            libVersion.setSummary("1.0-SNAPSHOT release");

            // Obtained from the application context, which outlives this fragment.
            db = RevelDAO.getInstance(getActivity().getApplicationContext());
            selectedItems = new ArrayList<>();

            restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

                    // getPausedBeacons is called again for the array size and for the loop, so the
                    // row count and both lists rely on every call returning the same beacons in
                    // the same order.
                    if(db.getPausedBeacons().size() > 0){
                        builder.setTitle("Choose Beacons you want to restore");
                        names = new ArrayList<>();
                        ids = new ArrayList<>();
                        // Drops checks left from an earlier opening, since those row indexes
                        // referred to the previous lists.
                        selectedItems.clear();
                        final boolean boolSource[] = new boolean[db.getPausedBeacons().size()];
                        Arrays.fill(boolSource, false); //fills array with false
                        // Names and ids are filled in the same order, so a dialog row index picks
                        // the matching entry in both.
                        for(Beacon b : db.getPausedBeacons()){
                            names.add(b.getName());
                            ids.add(b.getInternalId());
                        }
                        builder.setMultiChoiceItems(names.toArray(new CharSequence[names.size()]),
                                boolSource,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Example: checking rows 2 then 0 gives [2, 0]; unchecking
                                        // row 2 then removes the value 2 rather than position 2,
                                        // because the index is boxed first.
                                        if (isChecked) {
                                            // If the user checked the item, add it to the selected items
                                            selectedItems.add(which);
                                        } else {
                                            // Else, if the item is already in the array, remove it
                                            selectedItems.remove(Integer.valueOf(which));

                                        }
                                    }
                                })
                                // Set the action buttons
                                .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // restore every selected beacon
                                        for (int i : selectedItems) {
                                            // Each checked row index is turned into its beacon's
                                            // internal id before being passed on; unchecked rows
                                            // are left alone.
                                            db.likeBeacon(ids.get(i));
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else{
                        // With nothing paused, the dialog only shows a message and an OK button
                        // that just closes it.
                        builder.setTitle("There are no disliked beacons");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                    Dialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                    return true;
                }
            });

            // Exports through db and through a second getInstance call made with the activity
            // context.
            if(debugInfo != null){
                debugInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        db.exportDatabase();
                        RevelDAO libdb = RevelDAO.getInstance(getActivity());
                        libdb.exportDatabase();
                        return true;
                    }
                });
            }

            if(moreAbout != null){
                moreAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the page with any app that handles ACTION_VIEW; startActivity
                        // throws ActivityNotFoundException if no app does.
                        String url = "http://www.vendor.example/beacon-proximity-marketing";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                });
            }

            if(scanInterval != null){
                scanInterval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A plain Dialog with a custom layout; the no-title feature has to be
                        // requested before setContentView is called.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.preference_scan_interval_dialog);


                        // The views are looked up on the dialog's window, which holds them once
                        // setContentView has run.
                        final SeekBar intervalSeekBar = (SeekBar) dialog.getWindow().findViewById(R.id.preference_dialog_interval_seekbar);
                        final TextView intervalText = (TextView) dialog.getWindow().findViewById(R.id.txt_preference_interval_text);
                        Button saveInterval = (Button) dialog.getWindow().findViewById(R.id.btn_scan_preference_ok);
                        Button cancelInterval = (Button) dialog.getWindow().findViewById(R.id.btn_scan_preference_cancel);

                        // Maps the stored milliseconds to a slider position at 5000 ms per step,
                        // with position 0 meaning 5 seconds. The default 10000 gives 10000 / 5000
                        // - 1 = 1, which is shown as (1 + 1) * 5 = 10 seconds.
                        intervalSeekBar.setProgress(prefs.getInt(BEACON_SCAN_INTERVAL_SETTINGS, 10000) / 5000 - 1);
                        intervalText.setText((intervalSeekBar.getProgress() + 1) * 5 +" seconds");
                        // Twelve positions, 0 to 11, cover 5 to 60 seconds.
                        intervalSeekBar.setMax(11);

                        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only the label follows the slider; nothing is stored until Save
                                // is pressed.
                                intervalText.setText((progress + 1) * 5 +" seconds");
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                        saveInterval.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The value is staged only here, so Cancel leaves it as it was. Example:
                                // progress 3 stores (3 + 1) * 5 * 1000 = 20000. apply() writes
                                // asynchronously, so the dialog can close without waiting for the disk write.
                                prefsEditor.putInt(BEACON_SCAN_INTERVAL_SETTINGS, (intervalSeekBar.getProgress() + 1) * 5 * 1000);
                                prefsEditor.apply();
                                dialog.dismiss();
                            }
                        });

                        cancelInterval.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                        dialog.show();
                        return true;
                    }
                });
            }

            if(introDisplay != null){
                introDisplay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Checked again because the click can arrive when the fragment is no
                        // longer attached to an activity.
                        if(getActivity() != null){
                            Intent introIntent = new Intent(getActivity(), IntroActivity.class);
                            startActivity(introIntent);
                        }
                        return true;
                    }
                });
            }

            if(apiKey != null){
                // Returning true also lets the preference keep newValue under its own key. This
                // listener mirrors the value under api_key and removes that key when the field is
                // emptied.
                apiKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if("".equals(newValue)){
                            prefsEditor.remove("api_key");
                        } else{
                            prefsEditor.putString("api_key", newValue.toString());
                        }

                        // commit() writes synchronously on the calling thread, unlike the apply()
                        // used by the interval dialog.
                        prefsEditor.commit();
                        return true;
                    }
                });
            }

            if(confId != null){
                // Same mirroring as the key field, into conference_id.
                confId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if("".equals(newValue)){
                            prefsEditor.remove("conference_id");
                        } else{
                            prefsEditor.putString("conference_id", newValue.toString());
                        }

                        prefsEditor.commit();
                        return true;
                    }
                });
            }
        }
    }
}
