/*
 * Robolectric tests of MainActivity, run against the stub API server with inline AsyncTasks and
 * the first-time flag cleared so the intro is skipped. They cover the services it starts and the
 * client settings it stores, the drawer's sections and their screens, and the drawer's counts and
 * profile header. They also cover sections made from content API playlists of a linked conference,
 * and NFC text that either names a known beacon or becomes the conference id. Outside intents are
 * first resolved through the manifest's filters, so those filters are exercised too.
 */
package com.soldavan.adhawk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.fragment.DealsFragment;
import com.soldavan.adhawk.fragment.FavoritesFragment;
import com.soldavan.adhawk.fragment.LocationsFragment;
import com.soldavan.adhawk.fragment.NearbyBeaconsFragment;
import com.soldavan.adhawk.fragment.RewardsFragment;
import com.soldavan.adhawk.lib.BeaconUpdateTask;
import com.soldavan.adhawk.lib.LocationService;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.service.RegistrationIntentService;
import com.soldavan.api.Playlist;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestEnv env = new TestEnv();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final RevelDAO db = RevelDAO.getInstance(app);

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the flag is stored before any activity starts and
        // MainActivity stays on its own screens instead of handing over to the intro.
        prefs.edit().putBoolean("first_time", false).commit();
    }

    /**
     * Builds the activity through resume, then idles the main looper so posted work has run before
     * the assertions.
     */
    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Collects titles in list order, so tests compare the whole sequence.
     */
    private static List<String> titles(List<MaterialSection> sections) {
        List<String> titles = new ArrayList<>();
        for (MaterialSection section : sections) {
            titles.add(section.getTitle());
        }
        return titles;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void sectionsOpenTheirScreensAndTheBeaconClientIsBuiltConnectedAndRegistered() throws Exception {
        // A distinctive interval that must reappear as scanInterval in the saved beacon_client
        // JSON, which shows the setting reaches the stored client settings.
        prefs.edit().putInt("beacon_scan_interval_settings", 25000).commit();
        MainActivity main = start(new Intent(app, MainActivity.class));

        // Started services are taken in order, registration first and then the location service.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        // The extra falls back to 0 here, so reading 1 proves it was set explicitly.
        assertEquals(1, location.getIntExtra("com.soldavan.adhawk.lib.LOCATION_UPDATE_EXTRA", 0));
        assertEquals(25000, new JSONObject(prefs.getString("beacon_client", "")).getInt("scanInterval"));

        assertEquals(Arrays.asList("Nearby", "Favorites", "Locations", "Deals", "Rewards"), titles(main.getSectionList()));
        Class<?>[] screens = {NearbyBeaconsFragment.class, FavoritesFragment.class, LocationsFragment.class,
                DealsFragment.class, RewardsFragment.class};
        // Clicks each section in turn. Idling lets the fragment transaction commit before the
        // shown fragment is checked for its class and its resumed state.
        for (int i = 0; i < screens.length; i++) {
            main.getSectionList().get(i).getView().performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(MaterialNavigationDrawer.ID_CONTENT);
            assertTrue(screens[i].isInstance(shown) && shown.isResumed());
        }
        // Settings is the only bottom section, and it opens an activity rather than a fragment.
        assertEquals(Arrays.asList("Settings"), titles(main.getBottomSectionList()));
        main.getBottomSectionList().get(0).getView().performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerShowsCountsAndProfileWhichTheHeaderOpensAndSaves() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        // Runs inline under the overridden executor, so the task has finished before the beacon is
        // activated.
        new BeaconUpdateTask(app, null).execute();
        // One activated beacon and one starred coupon are set up so the Nearby and Favorites
        // counts each read 1; the second, unstarred coupon must not add to Favorites.
        db.activateBeacon("101", System.currentTimeMillis());
        Media coupon = new Media();
        coupon.setRevelId("5001");
        coupon.setStarred(true);
        db.insertCoupon(coupon);
        db.insertCoupon(new Media());

        main.openDrawer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) main.getSectionList().get(0).getView().findViewById(MaterialNavigationDrawer.ID_SECTION_NOTIFICATIONS)).getText().toString());
        assertEquals("1", ((TextView) main.getSectionList().get(1).getView().findViewById(MaterialNavigationDrawer.ID_SECTION_NOTIFICATIONS)).getText().toString());
        // No profile has been saved yet, so the header shows the placeholder title.
        assertEquals(main.getString(R.string.nav_drawer_header_title_placeholder), text(main, MaterialNavigationDrawer.ID_ACCOUNT_TITLE));

        main.findViewById(MaterialNavigationDrawer.ID_ACCOUNT_HEADER).performClick();
        Intent profileIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
        ((EditText) profile.findViewById(R.id.profile_username)).setText("Ann Lee");
        ((EditText) profile.findViewById(R.id.profile_email)).setText("ann@example.com");
        // A 7×5 PNG in app storage serves as the picked image; its width of 7 is checked in the
        // header later.
        File picture = new File(app.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.profile_picture).performClick();
        // Answers the image-pick request with the file's URI, as a picker app would.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), ProfileActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        profile.findViewById(R.id.profile_save).performClick();

        // The header is checked only after the drawer is reopened and the looper idled.
        main.openDrawer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", text(main, MaterialNavigationDrawer.ID_ACCOUNT_TITLE));
        assertEquals("ann@example.com", text(main, MaterialNavigationDrawer.ID_ACCOUNT_SUBTITLE));
        Bitmap photo = ((BitmapDrawable) ((ImageView) main.findViewById(MaterialNavigationDrawer.ID_ACCOUNT_PHOTO)).getDrawable()).getBitmap();
        // A width of 7 matches the bitmap written above, so the header shows the saved picture.
        assertEquals(7, photo.getWidth());
    }

    @Test
    public void customPlaylistsOfTheLinkedConferenceBecomeSectionsWithTheirCouponsStarsKept() {
        // The content API key; it must reappear in the Authorization header of the last call
        // checked below.
        prefs.edit().putString("api_key", "content-key").commit();
        // A starred coupon stored under the Sponsors playlist before launch. Its star must survive
        // the playlist import, and it must gain the title from the server data.
        Media kept = new Media();
        kept.setRevelId("904");
        kept.setBeaconRevelId("P-SPONSORS");
        kept.setStarred(true);
        db.insertCoupon(kept);

        // A link resolved through the manifest opens MainActivity, and the host "demo" becomes the
        // conference id.
        MainActivity main = start(launchedBy(new Intent(Intent.ACTION_VIEW, Uri.parse("adhawk://demo"))));

        assertEquals("demo", prefs.getString("conference_id", null));
        // The last recorded call must be the playlist fetch, carrying the stored key.
        assertEquals("Revel content-key", env.server.getCalls().get(env.server.getCalls().size() - 1).authorization);
        List<MaterialSection> sections = main.getSectionList();
        // The first five sections are the fixed ones, so custom sections start at index 5. The
        // logo playlist gets no section, and none of its coupons are stored.
        assertEquals(Arrays.asList("Keynotes", "Sponsors"), titles(sections.subList(5, sections.size())));
        assertEquals(2, db.getCouponsByBeaconRevelId("P-KEYNOTES").size());
        assertEquals(0, db.getCouponsByBeaconRevelId("P-LOGO").size());
        // Exactly one starred coupon, the kept one, now titled from the server.
        List<Media> starred = db.getStarredCoupons();
        assertEquals(1, starred.size());
        assertEquals("Our Sponsors", starred.get(0).getTitle());

        // Index 5 is the first custom section, Keynotes; clicking it opens the beacon detail with
        // the playlist id as beacon_id.
        sections.get(5).getView().performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewBeaconActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("P-KEYNOTES", open.getStringExtra("beacon_id"));

        // Gson's lenient string parsing accepts the unquoted keys and single quotes.
        main.OnCompleted(Arrays.asList(new Gson().fromJson("{name:'logo',sources:[]}", Playlist.class))); // a logo without a source
        // Seven is the five fixed sections plus the two added at launch, so this call neither
        // added nor removed any.
        assertEquals(7, main.getSectionList().size()); // and no section
    }

    /** The activity the system picks for an outside intent (the manifest's filters), started with it. */
    private Intent launchedBy(Intent intent) {
        // resolveActivity applies the manifest's intent filters, so a changed filter fails this
        // assertion.
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), target);
        // Setting the class name makes the intent explicit, targeting the resolved activity.
        return intent.setClassName(app, target);
    }

    /**
     * Builds an NDEF_DISCOVERED intent with one text/plain MIME record holding the given text. It
     * launches MainActivity through the manifest with that intent and returns the newest toast's
     * text.
     */
    private String nfc(String text) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain");
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createMime("text/plain", text.getBytes()))});
        start(launchedBy(intent));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nfcTextNamesAKnownBeaconOrBecomesTheConferenceId() {
        // Beacons must be stored first, so the NFC text can match a known MAC.
        new BeaconUpdateTask(app, null).execute();

        // Text with a word before the MAC still matches a stored beacon; an unknown MAC gets the
        // unknown-beacon toast.
        assertEquals("Peachtree Coffee House detected!", nfc("beacon 00:1A:7D:DA:71:01"));
        assertEquals("Unknown Beacon!", nfc("00:1A:7D:DA:71:09"));
        // Text that is not a MAC becomes the conference id and shows no toast, so the count stays
        // at 2.
        nfc("demo");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("demo", prefs.getString("conference_id", null));
    }
}
