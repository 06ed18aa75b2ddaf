/*
 * Drives SettingsActivity's preference screen under Robolectric the way a user would. tap finds a
 * row by preference key and clicks it, press hits a dialog button, and both idle the main looper
 * so posted work and dialog changes land before the assertions read them. Results are checked in
 * the default SharedPreferences, in the DAO filled by TestEnv.storeBeacons, in the activities
 * started next and in the exported database file. open builds a fresh activity before every test,
 * so no dialog or preference state carries over between tests.
 */
package com.soldavan.adhawk.fragment;

import static com.soldavan.adhawk.TestEnv.storeBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.activity.IntroActivity;
import com.soldavan.adhawk.activity.LicensesActivity;
import com.soldavan.adhawk.activity.MainActivity;
import com.soldavan.adhawk.activity.SettingsActivity;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.lib.RevelDBHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final TestEnv env = new TestEnv();
    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void open() {
        // setup takes the activity through create, start, resume and visible, so the preference
        // fragment and its list exist before any tap.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private PreferenceFragment fragment() {
        // Looked up on each call rather than cached, so it returns whatever fragment currently
        // fills the content view.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list; returns the dialog it opened, if any. */
    private Dialog tap(String key) {
        ListView list = (ListView) fragment().getView().findViewById(android.R.id.list);
        // Compared by identity with the latest dialog after the click. If the click opened
        // nothing, as when a checkbox row only toggles, the latest dialog is unchanged and null is
        // returned.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A null view is passed and the click is dispatched by position; every row whose
                // key matches is clicked.
                list.performItemClick(null, i, i);
            }
        }
        // Idling runs the click's posted work, so the dialog is showing before getLatestDialog is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    /**
     * Preference dialogs are framework AlertDialogs, while the restore dialog is a support-library
     * one, and the two classes share no button API. Any other Dialog type fails the second cast.
     */
    private static void press(Dialog d, int button) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button)
                : ((android.support.v7.app.AlertDialog) d).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the interval dialog, moves the seek bar, reads the label, then closes with the given
     * button and returns the label's number of seconds. The label is read before the click because
     * the dialog is gone afterwards.
     */
    private int interval(int progress, int button) {
        Dialog d = tap("pref_scan_interval");
        ((SeekBar) d.findViewById(R.id.preference_dialog_interval_seekbar)).setProgress(progress);
        String shown = ((TextView) d.findViewById(R.id.txt_preference_interval_text)).getText().toString();
        d.findViewById(button).performClick();
        assertFalse(d.isShowing());
        return Integer.parseInt(shown.replace(" seconds", ""));
    }

    @Test
    public void scanIntervalIsStoredInFiveSecondStepsAndUsedByTheNextStart() {
        Dialog d = tap("pref_scan_interval");
        // The first opening shows the default of 10 seconds; it is cancelled, so nothing is
        // stored.
        assertEquals("10 seconds", ((TextView) d.findViewById(R.id.txt_preference_interval_text)).getText().toString());
        d.findViewById(R.id.btn_scan_preference_cancel).performClick();

        // Progress maps to seconds in five-second steps starting at 5: progress 0 shows 5 seconds
        // and stores 5000 ms, and progress 3 shows 20.
        assertEquals(5, interval(0, R.id.btn_scan_preference_ok));
        assertEquals(5000, prefs.getInt(SettingsFragment.BEACON_SCAN_INTERVAL_SETTINGS, 0));
        // Cancelled at 20 seconds, so the stored value must stay 5000.
        assertEquals(20, interval(3, R.id.btn_scan_preference_cancel));
        Dialog key = tap("api_key_field"); // a later save on the shared editor keeps the cancelled value out
        ((EditTextPreference) fragment().findPreference("api_key_field")).getEditText().setText("demo");
        press(key, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5000, prefs.getInt(SettingsFragment.BEACON_SCAN_INTERVAL_SETTINGS, 0));
        // SeekBar clamps progress 99 to its maximum, which shows 60 seconds and stores 60000 ms.
        assertEquals(60, interval(99, R.id.btn_scan_preference_ok));
        assertEquals(60000, prefs.getInt(SettingsFragment.BEACON_SCAN_INTERVAL_SETTINGS, 0));

        // After MainActivity starts, the BeaconClient it saved as JSON must carry the interval
        // stored by the settings screen.
        prefs.edit().putBoolean("first_time", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(60000, new Gson().fromJson(prefs.getString(BeaconClient.BEACON_CLIENT_PREF, null),
                BeaconClient.class).getScanInterval());
    }

    @Test
    public void restoreListsTheDislikedBeaconsAndLikesTheChosenOnes() {
        // None of the stored beacons starts out disliked, so the first dialog is the empty message
        // with no list.
        RevelDAO db = storeBeacons();
        Dialog none = tap("restore_beacons");
        assertEquals("There are no disliked beacons",
                ((TextView) none.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(((android.support.v7.app.AlertDialog) none).getListView());
        press(none, DialogInterface.BUTTON_POSITIVE);

        // Disliking two beacons fills the restore list, in the order asserted below.
        db.dislikeBeacon(db.getBeaconByRevelId("101").getInternalId());
        db.dislikeBeacon(db.getBeaconByRevelId("102").getInternalId());
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) tap("restore_beacons");
        ListView list = d.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Peachtree Coffee House", list.getItemAtPosition(0).toString());
        assertEquals("Centennial Park Kiosk", list.getItemAtPosition(1).toString());
        // Checking position 1 and confirming likes that beacon again, so of the two only the one
        // with Revel id 101 stays paused.
        list.performItemClick(null, 1, 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.getPausedBeacons().size());
        assertEquals("101", db.getPausedBeacons().get(0).getId());
    }

    @Test
    public void keyFieldsNotificationsIntroLicencesAndExport() throws Exception {
        // The key fields: a value is stored, an emptied field removes it.
        for (String[] field : new String[][]{{"api_key_field", "api_key"}, {"conf_id_field", "conference_id"}}) {
            EditTextPreference pref = (EditTextPreference) fragment().findPreference(field[0]);
            Dialog d = tap(field[0]);
            pref.getEditText().setText("demo");
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals("demo", prefs.getString(field[1], null));
            d = tap(field[0]);
            // An emptied field removes the key rather than storing an empty string.
            pref.getEditText().setText("");
            press(d, DialogInterface.BUTTON_POSITIVE);
            assertFalse(prefs.contains(field[1]));
        }

        // The notification settings, as NotificationReceiver reads them.
        for (String key : new String[]{"vibrate_preference", "led_preference", "sound_preference"}) {
            // These are checkbox rows: a tap turns each one on without a dialog, so tap returns
            // null here.
            tap(key);
            assertTrue(prefs.getBoolean(key, false));
        }
        Dialog colours = tap("led_selection");
        ((AlertDialog) colours).getListView().performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", prefs.getString("led_selection", null));

        tap("pref_intro_display");
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity its own tap started.
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("licenses");
        Intent licences = shadowOf(activity).getNextStartedActivity();
        // LicensesActivity is built from the intent the tap sent and must list one row per entry
        // in R.array.licenses_names.
        LicensesActivity shown = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        assertEquals(activity.getResources().getStringArray(R.array.licenses_names).length,
                ((ListView) shown.findViewById(R.id.licenses_list)).getCount());

        // The export copies the app's database, rows included, to the root of external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "revelbeaconlibrary.db");
        assertFalse(copy.exists());
        storeBeacons();
        // Makes AsyncTasks run on the calling thread, so the export has finished when tap returns
        // and the file can be opened.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tap("pref_debug_info");
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The four rows come from storeBeacons, which shows the copy carries data and not only the
        // schema.
        assertEquals(4, DatabaseUtils.queryNumEntries(exported, RevelDBHelper.LOCATION_TABLE));
        exported.close();
    }
}
