/*
 * Hosts the app's navigation drawer and starts its background services. init sets up crash
 * reporting, the global image loader, push registration and the beacon client, then builds the
 * account header and the fixed sections, and finally requests playlists. onResume reads deep-link
 * and NFC intents that can change the stored conference_id, then asks for playlists again.
 * OnCompleted receives them from CustomPlaylistsTask, rewrites the local coupon rows for each
 * playlist and adds one drawer section per playlist. SharedPreferences and RevelDAO are the shared
 * state, and the drawer listener re-reads the account header from them every time the drawer
 * opens.
 */
package com.soldavan.adhawk.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.soldavan.adhawk.BuildConfig;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.fragment.DealsFragment;
import com.soldavan.adhawk.fragment.ErrorDialogFragment;
import com.soldavan.adhawk.fragment.FavoritesFragment;
import com.soldavan.adhawk.fragment.LocationsFragment;
import com.soldavan.adhawk.fragment.NearbyBeaconsFragment;
import com.soldavan.adhawk.fragment.RewardsFragment;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.Region;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.service.RegistrationIntentService;
import com.soldavan.adhawk.task.CustomPlaylistsTask;
import com.soldavan.api.Media;
import com.soldavan.api.Playlist;
import com.soldavan.api.Source;
import com.splunk.mint.DataSaverResponse;
import com.splunk.mint.Mint;
import com.splunk.mint.MintCallback;
import com.splunk.mint.NetSenderResponse;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MainActivity extends MaterialNavigationDrawer implements MintCallback, CustomPlaylistsTask.OnCompleted {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Gates every debug and info log in this class; lastBreath logs regardless of this flag.
     */
    public static final Boolean LOG_ENABLED = false;

    private final Boolean STRICT_MODE = true;
    private final Boolean BUG_SENSE_ENABLED = true;

    private MaterialSection nearbyBeaconsSection;
    private MaterialSection favoritesSection;
    private MaterialSection locationsSection;
    private MaterialSection settingsSection;
    private MaterialSection dealsSection;
    private MaterialAccount user;
    private MaterialSection rewardsSection;

    /**
     * Stays null until the first loadCustomPlaylists call that passes its preference check, and
     * loadCustomPlaylists uses that null as its run-once guard. It holds every playlist section so
     * a logo that arrives late can replace their icons.
     */
    private List<MaterialSection> customSections;

    private SharedPreferences prefs;

    /**
     * Icon handed to each new playlist section: a generated fallback bitmap at first, then the
     * downloaded logo once it has loaded.
     */
    private Bitmap bm;

    /**
     * Stays null if the builder throws MalformedRevelBeaconException in init.
     */
    private BeaconClient beaconClient;

    private RevelDAO db;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Request code passed to the Play services error dialog; onActivityResult recognises it and
     * does nothing with the result.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Created at most once per activity instance, in loadCustomPlaylists.
     */
    private CustomPlaylistsTask mPlaylistTask;

    private String username;
    private String email;

    @Override
    public void init(Bundle savedInstanceState) {

        // The Mint callback is registered before the session starts, so lastBreath can receive
        // exceptions from the beginning of the session.
        if (BUG_SENSE_ENABLED) {
            Mint.disableNetworkMonitoring();
            Mint.setMintCallback(this);
            Mint.initAndStartSession(MainActivity.this, "MINT_API_KEY");
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // -999 is the default for a missing extra, so any real notification id, including 0,
            // gets cancelled.
            if (extras.getInt("notification", -999) != -999) {
                if (LOG_ENABLED) {
                    Log.i(LOG_TAG, "received notification id= " + extras.getInt("notification"));
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(extras.getInt("notification"));
            }

            // A launch that carries the profile flag opens ProfileActivity on top, marked as the
            // initial visit.
            if (extras.getBoolean("profile")) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                intent.putExtra("initial", true);
                startActivity(intent);
            }
        }

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainActivity.this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // ImageLoader is a process-wide singleton; it must be initialised here before OnCompleted
        // calls loadImage on it.
        ImageLoader.getInstance().init(config);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = RevelDAO.getInstance(this);

        // Registered in onResume and unregistered in onPause, so it listens for
        // "registration_complete" only while the activity is in the foreground.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sent_token_to_server", false);
            }
        };

        // Token registration starts only when Play services reports success; otherwise
        // initPlayServices may already have shown a resolution dialog.
        if (initPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        try {
            // The scan interval comes from preferences and falls back to 10000 when unset. The API
            // key always comes from BuildConfig, not from the "api_key" preference.
            BeaconClient.Builder builder = new BeaconClient.Builder(this)
                    .scanInterval(prefs.getInt("beacon_scan_interval_settings", 10000))
                    .apiKey(BuildConfig.API_KEY)
                    .userProfile(true);
            // Scanning is limited to one UUID region only when the build defines one; otherwise
            // the builder gets no region filter.
            if (BuildConfig.UUID != null) {
                builder.addRegionFilter(new Region().setUuid(BuildConfig.UUID));
            }
            beaconClient = builder.build();

            beaconClient.connect();
        } catch (BeaconClient.MalformedRevelBeaconException e) {
            if (LOG_ENABLED) {
                Log.w(LOG_TAG, e);
            }
        }

        // On the first launch the intro screen is started and this activity finishes. The rest of
        // init still runs on the finishing instance.
        if (prefs.getBoolean("first_time", true)) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        }

        disableLearningPattern();
        allowArrowAnimation();

        username = getResources().getString(R.string.nav_drawer_header_title_placeholder);

        // An empty stored username is treated the same as a missing one, so the placeholder title
        // stays.
        if (!prefs.getString("username", "").equals("")) {
            username = prefs.getString("username", "");
        }

        // Runs before user is assigned, which is why handleSubtitle checks user for null.
        handleSubtitle();

        String path = prefs.getString("profilepic", "");

        // A stored picture path is decoded as is; this branch does not check that the file exists.
        if (!path.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            user = new MaterialAccount(this.getResources(), username, email, bitmap, R.drawable.abstract_background);
        } else {
            user = new MaterialAccount(this.getResources(), username, email, R.drawable.ic_profile, R.drawable.abstract_background);
        }
        this.addAccount(user);

        this.setAccountListener(new MaterialAccountListener() {
            @Override
            public void onAccountOpening(MaterialAccount account) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
            }

            @Override
            public void onChangeAccount(MaterialAccount newAccount) {

            }
        });

        nearbyBeaconsSection = this.newSection(getResources().getString(R.string.nav_drawer_section_beacons), new IconicsDrawable(this, FontAwesome.Icon.faw_bell).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), new NearbyBeaconsFragment());
        this.addSection(nearbyBeaconsSection);

        favoritesSection = this.newSection(getResources().getString(R.string.nav_drawer_section_favorites), new IconicsDrawable(this, FontAwesome.Icon.faw_star).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), new FavoritesFragment());
        this.addSection(favoritesSection);

        locationsSection = this.newSection(getResources().getString(R.string.nav_drawer_section_locations), new IconicsDrawable(this, FontAwesome.Icon.faw_map_marker).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), new LocationsFragment());
        this.addSection(locationsSection);

        dealsSection = this.newSection(getResources().getString(R.string.nav_drawer_section_deals), new IconicsDrawable(this, FontAwesome.Icon.faw_sun_o).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), new DealsFragment());
        this.addSection(dealsSection);

        rewardsSection = this.newSection(getResources().getString(R.string.nav_drawer_section_rewards), new IconicsDrawable(this, FontAwesome.Icon.faw_tag).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), new RewardsFragment());
        this.addSection(rewardsSection);

        Intent preferencesIntent = new Intent(this, SettingsActivity.class);
        settingsSection = this.newSection(getResources().getString(R.string.nav_drawer_section_settings), new IconicsDrawable(this, FontAwesome.Icon.faw_cog).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)), preferencesIntent);
        this.addBottomSection(settingsSection);

        setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Each time the drawer opens, the badge counts are recomputed from the database:
                // active beacons for the first section and starred coupons for favorites.
                nearbyBeaconsSection.setNotifications(db.getActiveBeacons().size());
                favoritesSection.setNotifications(db.getStarredCoupons().size());
                // Unlike init, this branch resets the title to the placeholder when the username
                // has been cleared, so a logout is reflected the next time the drawer opens.
                if (!prefs.getString("username", "").equals("")) {
                    username = prefs.getString("username", "");
                } else {
                    username =  getResources().getString(R.string.nav_drawer_header_title_placeholder);
                }
                user.setTitle(username);

                handleSubtitle();

                String path = prefs.getString("profilepic", "");

                if (!path.equals("")) {
                    File imagePath = new File(path);
                    // The photo is replaced only when the file still exists. A missing file leaves
                    // the previous photo in place.
                    if (imagePath.exists()) {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), bmOptions);
                        user.setPhoto(bitmap);
                    }
                }

                // Called last so that the title, subtitle and photo changes above reach the header
                // together.
                notifyAccountDataChanged();

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        loadCustomPlaylists();

    }

    @Override
    public void onResume() {
        super.onResume();

        // prefs is normally set in init; this re-fetches it in case onResume runs with it still
        // null.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Register mRegistrationBroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registration_complete"));

        //Checking here whether an id should be stored after creating Intent from Intent-Filter
        if (getIntent().getDataString() != null && !getIntent().getDataString().equals("")) {
            String[] checkId = getIntent().getDataString().split("//");
            if (checkId.length > 1 && checkId[1] != null) {
                //Update there the preference getString.
                SharedPreferences.Editor e = prefs.edit();
                e.putString("conference_id", checkId[1]);
                e.apply();
            }
        }

        AppEventsLogger.activateApp(this);

        // The NFC path reads only the first record of the first NDEF message. getNdefMessages
        // always returns at least one message with one record for this action.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            NdefMessage[] messages = getNdefMessages(getIntent());
            byte[] payload = messages[0].getRecords()[0].getPayload();
            String text = new String(payload);
            // Matches six two-digit uppercase hex groups joined by ':' or '-'. "AA:BB:CC:DD:EE:FF"
            // matches; lowercase "aa:bb:…" does not.
            final String MACADDR_PATTERN = "([0-9A-F]{2}[:-]){5}([0-9A-F]{2})";
            final Pattern pattern = Pattern.compile(MACADDR_PATTERN);
            final Matcher matcher = pattern.matcher(text);


            RevelDAO database = RevelDAO.getInstance(this);

            // A payload with a MAC address is looked up as a known beacon. Any other payload text
            // is stored whole as the new conference_id.
            if (matcher.find()) {
                Beacon beacon = database.getBeaconByMacAddress(matcher.group(0));
                if (beacon != null) {
                    CharSequence toastText = beacon.getName() + " detected!";
                    Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                    toast.show();
                    if (LOG_ENABLED) {
                        Log.d("NFCReceiver", "Name: " + beacon.getName() + " MAC: " + beacon.getMacAddress() + " READABLE: " + beacon.getReadableAddress());
                    }
                } else {
                    CharSequence toastText = "Unknown Beacon!";
                    Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("conference_id", text);
                e.apply();
            }

        }

        // Replaces the consumed intent so that the deep link and the NFC payload are not handled
        // again on the next resume.
        setIntent(new Intent());

        // Does nothing after the first successful call, because customSections is then non-null. A
        // conference_id saved above takes effect only in a new activity instance.
        loadCustomPlaylists();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        // Paired with activateApp in onResume, so the analytics session covers exactly the
        // foreground period.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The resolution result is consumed here and not forwarded to the superclass; Play
            // services is not checked again afterwards.
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                break;
            default:
                // If the request code is not known, we pass the result
                // to the super class.
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void netSenderResponse(NetSenderResponse netSenderResponse) {
    }

    @Override
    public void dataSaverResponse(DataSaverResponse dataSaverResponse) {
    }

    @Override
    public void lastBreath(Exception e) {
        // Logged even when LOG_ENABLED is false, so the exception that Mint reports still reaches
        // logcat.
        Log.e(LOG_TAG, "Mint", e);
    }

    @Override
    public void OnCompleted(List<Playlist> playlists) {
        Media logo = null;
        // The loop does not break, so when several playlists are named "logo" (any case) and have
        // sources, the last one wins.
        for (Playlist playlist : playlists) {
            if (playlist.getName().equalsIgnoreCase("logo") && !playlist.getSources().isEmpty()) {
                logo = playlist.getSources().get(0).getMedia();
            }
        }

        bm = new IconicsDrawable(this, FontAwesome.Icon.faw_exclamation_circle).color(getResources().getColor(R.color.navigationDrawerIconColor)).sizeDp((int) getResources().getDimension(R.dimen.navigationDrawerSectionIconSize)).toBitmap();

        if (logo != null) {
            // Loads the logo asynchronously. Sections created before it arrives get the fallback
            // bm, and the listener then retints every section in customSections. A failed or
            // cancelled load leaves the fallback icon.
            ImageLoader.getInstance().loadImage(logo.getFileUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    bm = bitmap;

                    for (MaterialSection section : customSections) {
                        section.setIcon(bitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        for (final Playlist playlist : playlists) {
            if (!playlist.getName().equalsIgnoreCase("logo")) {
                // The starred set is rebuilt for every playlist, because the previous playlist's
                // removal and re-insertion may have changed the starred rows.
                HashMap<String, com.soldavan.adhawk.lib.Media> starred = new HashMap<>();
                for (com.soldavan.adhawk.lib.Media media : db.getStarredCoupons()) {
                    starred.put(media.getRevelId(), media);
                }
                // All coupons of this playlist are deleted first, so sources dropped on the server
                // disappear locally. Starred state survives only through the map above.
                db.removeAllCouponsByBeacon(playlist.getId());
                for (Source source : playlist.getSources()) {
                    com.soldavan.adhawk.lib.Media media = new com.soldavan.adhawk.lib.Media();
                    media.setRevelId(source.getId());
                    media.setBeaconRevelId(playlist.getId());
                    Media mediaSource = source.getMedia();
                    if (mediaSource != null) {
                        media.setTitle(mediaSource.getName());
                        media.setBody(mediaSource.getTags());
                    }
                    // Type codes stored on the coupon: 1 video, 0 image, 2 YouTube, 3 web page. A
                    // source of any other type is still inserted, but with no image, thumbnail or
                    // type set here.
                    if (source.getType().equals("Video")) {
                        // appendPath adds the value plus suffix as one encoded path segment. For
                        // example, a value "abc" becomes prefix/abc followed by the video suffix;
                        // the thumbnail below uses the image suffix instead.
                        media.setImage(Uri.parse(getString(R.string.media_url_prefix)).buildUpon()
                                .appendPath(source.getValue() + getString(R.string.video_url_suffix))
                                .build().toString()
                        );
                        media.setThumbUrl(Uri.parse(getString(R.string.thumbnail_url_prefix)).buildUpon()
                                .appendPath(source.getValue() + getString(R.string.image_url_suffix))
                                .build().toString()
                        );
                        media.setType(1);

                    } else if (source.getType().equals("Image")) {
                        media.setImage(Uri.parse(getString(R.string.media_url_prefix)).buildUpon()
                                .appendPath(source.getValue())
                                .build().toString()
                        );
                        media.setThumbUrl(Uri.parse(getString(R.string.thumbnail_url_prefix)).buildUpon()
                                .appendPath(source.getValue() + getString(R.string.image_url_suffix))
                                .build().toString()
                        );
                        media.setType(0);
                    } else if (source.getType().equals("YouTube")) {
                        media.setImage(source.getValue());
                        media.setThumbUrl("http://img.youtube.com/vi/" + source.getValue() + "/0.jpg");
                        media.setType(2);
                    } else if (source.getType().equals("WebPage")) {
                        MessageDigest md5 = null;
                        try {
                            // MD5 support is expected on Android. If it is missing, this source is
                            // skipped entirely and not inserted.
                            md5 = MessageDigest.getInstance("MD5");
                        } catch (NoSuchAlgorithmException e) {
                            //should never get here
                            continue;
                        }
                        // Thumbnail request token: MD5 of secret + page URL + size
                        final String secretKey = "LINKPEEK_SECRET";
                        String input = secretKey + source.getValue() + "400x400";
                        md5.update(input.getBytes());
                        // The signum of 1 makes the digest read as a positive number. toString(16)
                        // omits leading zero digits, so a digest whose first byte is 0x0f yields a
                        // 31-character hex token.
                        BigInteger hash = new BigInteger(1, md5.digest());

                        media.setImage(source.getValue());
                        media.setThumbUrl("http://linkpeek.com/api/v1?uri=" + Uri.encode(source.getValue()) + "&apikey=LINKPEEK_API_KEY" + "&token=" + hash.toString(16) + "&size=400x400");
                        media.setType(3);
                    }

                    // Sources that were not starred are inserted plainly. A starred one has its
                    // old row deleted and is re-inserted with the starred flag; the new row id
                    // returned by insertCoupon is kept so that starCoupon marks the right row.
                    if (!starred.containsKey(media.getRevelId())) {
                        db.insertCoupon(media);
                    } else {
                        db.deleteCoupon(starred.get(media.getRevelId()).getId());
                        media.setStarred(true);
                        media.setId((int) db.insertCoupon(media));
                        db.starCoupon(media.getId());
                    }
                }

                // The listener captures the final playlist variable, so each section opens its own
                // playlist's id and name.
                MaterialSection customSection = this.newSection(playlist.getName(), bm, new MaterialSectionListener() {
                    @Override
                    public void onClick(MaterialSection materialSection) {
                        Intent intent = new Intent(MainActivity.this, ViewBeaconActivity.class);
                        intent.putExtra("beacon_id", playlist.getId());
                        intent.putExtra("beacon_name", playlist.getName());
                        startActivity(intent);
                    }
                });
                this.addSection(customSection);

                // Kept so the asynchronous logo load can update this section's icon later.
                customSections.add(customSection);
            }
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. For a user-resolvable error it shows
     * the platform's dialog in a fragment tagged "Google Play Services" and still returns false.
     */
    private boolean initPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            if (LOG_ENABLED) {
                Log.d("Google Play Services", "Google Play services is available.");
            }
            return true;
        } else {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                final Dialog errorDialog = apiAvailability.getErrorDialog(
                        this, resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST);

                if (errorDialog != null){
                    ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                    errorFragment.setDialog(errorDialog);

                    errorFragment.show(getSupportFragmentManager(), "Google Play Services");

                }
            }
            return false;
        }
    }

    // Parse the NdefMessages from the Intent and return them in an NdefMessage array
    NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        NdefMessage[] msgs = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // Unknown tag type
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }
        } else {
            if (LOG_ENABLED) {
                Log.d(LOG_TAG, "Unknown intent.");
            }
            finish();
        }
        return msgs;
    }

    private void loadCustomPlaylists() {
        // Both checks fall back to BuildConfig values, so a build with a non-empty key and
        // conference id passes even when the preferences were never written.
        if (!TextUtils.isEmpty(prefs.getString("api_key", BuildConfig.API_KEY))
                && !TextUtils.isEmpty(prefs.getString("conference_id", BuildConfig.CONF_ID))) {
            // Creating the list before starting the task means every later call skips the body, so
            // at most one CustomPlaylistsTask runs per activity.
            if (customSections == null) {
                customSections = new ArrayList<MaterialSection>();

                if (mPlaylistTask == null && prefs != null) {
                    mPlaylistTask = new CustomPlaylistsTask(prefs.getString("api_key", BuildConfig.API_KEY), this);
                    // The task runs with the stored or default conference id, and OnCompleted
                    // receives its result through this activity.
                    mPlaylistTask.execute(prefs.getString("conference_id", BuildConfig.CONF_ID));
                }
            }
        }
    }

    // The subtitle depends on the build flavor: reward points or the user's email
    private void handleSubtitle() {

        // The "atlanticsmart" flavor sends a rewards request and does not call
        // notifyAccountDataChanged here, because the success callback does that. Other flavors
        // show the stored email or "Your Email".
        switch (BuildConfig.FLAVOR) {
            case "atlanticsmart":
                rewardsRequest();
                break;

            default:
                // user is null when this runs from init before the account exists, so only
                // notifyAccountDataChanged executes then.
                if (!prefs.getString("email", "").equals("") && user != null) {
                    user.setSubTitle(prefs.getString("email", ""));
                } else {
                    if (user != null) {
                        user.setSubTitle("Your Email");
                    }
                }
                notifyAccountDataChanged();
        }
    }

    private void rewardsRequest() {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint("https://api.rewards.example")
                .build();

        RewardsApi service = restAdapter.create(RewardsApi.class);
        // Asynchronous form POST. Failures are ignored and leave the subtitle unchanged.
        service.getRewardsPoints("REWARDS_USERNAME", "REWARDS_PASSWORD", "CARD_NUMBER", "PIN_NUMBER", new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement resp, Response response) {

                // Gson's toString keeps JSON formatting: a numeric 120 shows as 120, but a string
                // "120" shows with its quotes, as "120" inside the text.
                String availablePoints = resp.getAsJsonObject().get("availablebalance").toString();

                user.setSubTitle("Points Available: " + availablePoints);
                notifyAccountDataChanged();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Retrofit interface: the four fields are sent form-encoded to the balance path, and the JSON
     * body is delivered to the callback.
     */
    public interface RewardsApi {
        @FormUrlEncoded
        @POST("/rewards/fyi/balenq")
        void getRewardsPoints(@Field("username") String username, @Field("password") String password, @Field("cardnumber") String cardnumber, @Field("pinnumber") String pinnumber, retrofit.Callback<JsonElement> cb);
    }
}
