/*
 * Shows the media items attached to one beacon in a swipeable pager, with a detail panel and a
 * floating action menu for the beacon itself. onCreate reads the beacon id, its name and an
 * optional single media item from the launching intent; it builds the pager and wires every
 * button. Each page change goes through itemSelected, which fills the title and body, sets the
 * star and indicator state, and rebinds the share and star buttons to the selected item. onResume
 * reloads the items from the database and restores the last page through a static index shared
 * with itemSelected.
 */
package com.soldavan.adhawk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.allavel.libs.undobar.UndoBar;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.adapter.MediaAdapter;
import com.soldavan.adhawk.lib.Beacon;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.lib.RevelDAO;
import com.soldavan.adhawk.task.HtmlParserTask;
import com.soldavan.adhawk.task.YouTubeInfoTask;
import com.soldavan.adhawk.utils.SesEmail;
import com.soldavan.adhawk.utils.ZoomOutPageTransformer;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBeaconActivity extends ActionBarActivity  {
    private static final String LOG_TAG = ViewBeaconActivity.class.getSimpleName();

    /**
     * Items behind the pager; list positions match pager positions, and itemSelected indexes into
     * this list. It is replaced on every onResume when no single item was passed.
     */
    private List<Media> medias;
    private RevelDAO db;
    /**
     * Shown while a share link is being shortened and dismissed in both network callbacks; it is
     * created only in onCreate, so it stays null if the activity finished early.
     */
    private ProgressDialog progress;
    private ViewPager mPager;
    private FloatingActionButton actionDislike;
    private FloatingActionButton actionCall;
    private FloatingActionButton actionDirections;
    private FloatingActionButton actionEmail;
    private FloatingActionButton actionWebsite;
    private LinearLayout container;
    private LinearLayout placeholder;
    private String emailAddressToSend;
    private SesEmail emailSender;
    /**
     * Static, so the selected page outlives this activity instance and carries over to the next
     * one in the same process. -1 means nothing has been selected yet; onResume clamps it to the
     * current item count.
     */
    private static int LAST_PAGE_INDEX = -1;
    private String beaconId;
    private String beaconName;
    private TextView titleField;
    private TextView bodyField;
    private ImageView couponIndicator;
    private ImageView requestIndicator;
    private ImageButton shareBtn;
    private ImageButton starBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_beacon);

        // Without extras there is no beacon to show, so the activity finishes at the end of this
        // method.
        Bundle extras = getIntent().getExtras();
        emailSender = new SesEmail(getApplicationContext());

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        db = RevelDAO.getInstance(this);
        if(extras != null){
            beaconId = extras.getString("beacon_id");
            beaconName = extras.getString("beacon_name");
            // When a single item is passed, the pager shows only that item and onResume leaves it
            // alone; otherwise every coupon for the beacon is loaded from the database.
            Media single_media = extras.getParcelable("single_media");
            bar.setTitle(beaconName);

            MediaAdapter adapter = new MediaAdapter(getSupportFragmentManager());
            if(single_media != null){
                medias = new ArrayList<Media>();
                medias.add(single_media);
                adapter.setUpSingle(single_media);
            }else {
                medias = db.getCouponsByBeaconRevelId(beaconId);
                adapter.setUp(medias);
            }

            mPager = (ViewPager) findViewById(R.id.pager);
            // A 5dp left padding with clipping turned off lets pages draw into the padding. For
            // example, at 320 dpi convertDpToPixel(5) gives 10 px.
            mPager.setPadding(convertDpToPixel(5.0f, getApplicationContext()),0,0,0);
            mPager.setClipToPadding(false);
            // 40dp in pixels; at a density of 2.0 this is 80, so the margin below is -80.
            // Neighbouring pages then overlap the current one, and the zoom-out transformer
            // shrinks them.
            final int margin =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40.0f, getResources().getDisplayMetrics());
            mPager.setPageMargin(-margin);
            mPager.setPageTransformer(true, new ZoomOutPageTransformer());
            mPager.setAdapter(adapter);
            // Keeps the detail panel and LAST_PAGE_INDEX in step with the page the user swipes to.
            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(int position) {
                    itemSelected(position);
                }
            });
            progress = new ProgressDialog(this);
            progress.setTitle("Loading");
            progress.setMessage("Creating message...");

            // Looked up once and captured by every action listener; each listener does nothing
            // when the beacon is not found.
            final Beacon tmpBeacon = db.getBeaconByRevelId(beaconId);
            titleField = (TextView) findViewById(R.id.media_title);
            bodyField = (TextView) findViewById(R.id.media_description);
            bodyField.setMovementMethod(new ScrollingMovementMethod());
            couponIndicator = (ImageView) findViewById(R.id.coupon_indicator);
            requestIndicator = (ImageView) findViewById(R.id.request_indicator);
            shareBtn = (ImageButton) findViewById(R.id.media_button_share);
            starBtn = (ImageButton) findViewById(R.id.media_button_star);
            container = (LinearLayout) findViewById(R.id.container);
            placeholder = (LinearLayout) findViewById(R.id.placeholder);

            actionDislike = (FloatingActionButton) findViewById(R.id.action_dislike);
            actionCall = (FloatingActionButton) findViewById(R.id.action_call);
            actionDirections = (FloatingActionButton) findViewById(R.id.action_directions);
            actionEmail = (FloatingActionButton) findViewById(R.id.action_email);
            actionWebsite = (FloatingActionButton) findViewById(R.id.action_website);

            final LinearLayout bkg = (LinearLayout) findViewById(R.id.action_menu_solid);
            final FloatingActionsMenu menu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);

            // The solid backdrop fades in and takes clicks while the menu is open, so taps land on
            // it rather than on the content behind. On collapse it goes fully transparent and
            // stops taking clicks.
            menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener(){
                @Override
                public void onMenuExpanded() {
                   bkg.setAlpha(0.9f);
                    bkg.setClickable(true);
                }

                @Override
                public void onMenuCollapsed() {
                    bkg.setAlpha(0.0f);
                    bkg.setClickable(false);
                }
            });

            // Fades the action menu out while a finger is down on the body text, then back in on
            // release or cancel. Returning true consumes every touch event on the body field.
            bodyField.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch ( event.getAction() ) {
                        case MotionEvent.ACTION_DOWN:
                            Animation a = AnimationUtils.loadAnimation(ViewBeaconActivity.this, R.anim.fade_out);
                            menu.startAnimation(a);
                            break;
                        case MotionEvent.ACTION_UP:
                            Animation b = AnimationUtils.loadAnimation(ViewBeaconActivity.this, R.anim.fade_in);
                            menu.startAnimation(b);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            Animation c = AnimationUtils.loadAnimation(ViewBeaconActivity.this, R.anim.fade_in);
                            menu.startAnimation(c);
                            break;
                    }
                    return true;
                }
            });

            // The dislike is written at once; the undo bar gives a way back by calling likeBeacon
            // on the same internal id.
            actionDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tmpBeacon != null) {
                        db.dislikeBeacon(tmpBeacon.getInternalId());
                        // The owner notification goes out only when a recipient address is set.
                        if(emailAddressToSend != null) {
                            emailSender.sendEmail(emailAddressToSend, "Your Beacon Just Got Disliked", "Beacon '" + tmpBeacon.getName() + "' just got disliked.");
                        }
                    }
                  UndoBar.Listener undoListener = new UndoBar.Listener() {
                        @Override
                        public void onUndo(Parcelable parcelable) {
                            if(tmpBeacon != null){
                                db.likeBeacon(tmpBeacon.getInternalId());
                            }
                        }
                        @Override
                        public void onHide() {

                        }
                    };
                   // The bar is built on each click, with the undo listener above and an
                   // aligned-bottom style.
                   new UndoBar.Builder(ViewBeaconActivity.this)
                        .setMessage(getResources().getString(R.string.message_dislike_undo))
                        .setListener(undoListener)
                        .setStyle(UndoBar.Style.LOLLIPOP)
                        .setAlignParentBottom(true)
                        .show();
                }
            });

            actionCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tmpBeacon != null) {
                        // The number must be non-null and match the platform phone pattern;
                        // otherwise a toast says no number is available.
                        if (tmpBeacon.getPhone() != null &&
                                Patterns.PHONE.matcher(tmpBeacon.getPhone()).matches()) {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                            phoneIntent.setData(Uri.parse("tel:" + tmpBeacon.getPhone()));
                            // Checking for a handling activity first avoids the exception
                            // startActivity throws when nothing can take the intent; in that case
                            // a toast is shown.
                            if (phoneIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(phoneIntent);
                            } else {
                                Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_phone_app_available), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_phone_number_for_location), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            actionDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tmpBeacon != null) {
                        if (tmpBeacon.getLocation() != null) {
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            Criteria criteria = new Criteria();
                            // Picks the best enabled provider with empty criteria, then uses its
                            // last cached fix. No new fix is requested, so a device with no cached
                            // location gets the "unavailable" toast.
                            String provider = locationManager.getBestProvider(criteria, true);
                            Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
                            if (location == null) {
                                Toast.makeText(ViewBeaconActivity.this, getString(R.string.current_location_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                // Builds a maps web URL with the current position as the start and
                                // the beacon's coordinates as the destination, for example
                                // saddr=40.1,-3.2&daddr=40.2,-3.3.
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("https://maps.google.com/maps?saddr="+location.getLatitude()+","
                                                +location.getLongitude()+"&daddr="+tmpBeacon.getLocation().getLatitude()
                                                +","+tmpBeacon.getLocation().getLongitude()));
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_mapping_app_available), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_beacon_address), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // The beacon's email must be non-null and match the platform email pattern before a
            // send intent is built.
            actionEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tmpBeacon != null) {
                        if (tmpBeacon.getEmail() != null &&
                                Patterns.EMAIL_ADDRESS.matcher(tmpBeacon.getEmail()).matches()) {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{tmpBeacon.getEmail()});
                            emailIntent.setType("message/rfc822");
                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                // Both version branches start the chooser and send the same owner
                                // notification.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                                    if (emailAddressToSend != null) {
                                        emailSender.sendEmail(emailAddressToSend, "Your Beacon Just Got An Email", "Beacon '" + tmpBeacon.getName() + "' just got an email.");
                                    }
                                } else {
                                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                                    if (emailAddressToSend != null) {
                                        emailSender.sendEmail(emailAddressToSend, "Your Beacon Just Got An Email", "Beacon '" + tmpBeacon.getName() + "' just got an email.");
                                    }
                                }
                            } else {
                                Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_email_app_available), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_email_for_location), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            actionWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tmpBeacon != null) {
                        if (tmpBeacon.getWebsite() != null &&
                                Patterns.WEB_URL.matcher(tmpBeacon.getWebsite()).matches()) {
                            if(!tmpBeacon.getWebsite().startsWith("http://") && !tmpBeacon.getWebsite().startsWith("https://")){
                                tmpBeacon.setWebsite("http://"+tmpBeacon.getWebsite());
                            }
                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            webIntent.setData(Uri.parse(tmpBeacon.getWebsite()));
                            if (webIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(webIntent);
                            } else {
                                Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_browser_is_available), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ViewBeaconActivity.this, getString(R.string.no_website_for_location), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // An empty list hides the detail container and shows the placeholder; otherwise the
            // first item fills the panel, since the page listener does not fire for the initial
            // page.
            if(medias.isEmpty()){
                container.setAlpha(0);
                placeholder.setAlpha(1);
            }else {
                itemSelected(0);
            }


        } else {
            finish();
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // Only the multi-item mode reloads; a single passed item stays as set in onCreate. This
        // also runs right after onCreate, so the list is loaded twice on first start.
        if(getIntent().getExtras().getParcelable("single_media") == null) {
            MediaAdapter adapter = new MediaAdapter(getSupportFragmentManager());
            // A fresh adapter is set each time so starred and redeemed changes made elsewhere show
            // up; the indicators are cleared before itemSelected sets them again.
            medias = db.getCouponsByBeaconRevelId(beaconId);
            if (medias != null && !medias.isEmpty()) {
                adapter.setUp(medias);
                mPager.setAdapter(adapter);
                couponIndicator.clearAnimation();
                couponIndicator.setVisibility(View.GONE);
                requestIndicator.clearAnimation();
                requestIndicator.setVisibility(View.GONE);

                // Restores a page that is still in range. For example, with 4 items and index 2,
                // page 2 is selected.
                if (LAST_PAGE_INDEX > -1 && LAST_PAGE_INDEX < mPager.getAdapter().getCount()) {
                    mPager.setCurrentItem(LAST_PAGE_INDEX);
                    itemSelected(LAST_PAGE_INDEX);
                } else if(LAST_PAGE_INDEX >= mPager.getAdapter().getCount()) {
                    mPager.setCurrentItem(mPager.getAdapter().getCount() - 1);
                    itemSelected(mPager.getAdapter().getCount() - 1);
                }else {
                    mPager.setCurrentItem(0);
                    itemSelected(0);
                }
            } else{
                container.setAlpha(0);
                placeholder.setAlpha(1);
                couponIndicator.clearAnimation();
                couponIndicator.setVisibility(View.GONE);
                requestIndicator.clearAnimation();
                requestIndicator.setVisibility(View.GONE);
            }
        }
    }

    private void itemSelected(int position){
        // Out-of-range positions are ignored. A valid position is recorded as the page for
        // onResume to restore.
        if(position >=0 && position < medias.size()) {
            LAST_PAGE_INDEX = position;
            Media tmpMedia = medias.get(position);
            if(tmpMedia != null) {
                titleField.setText(tmpMedia.getTitle());
                String input= tmpMedia.getBody();
                if(input != null) {
                    // The regex removes tag runs such as "#img:a.png#": a '#', any characters, a
                    // colon, a run of non-space characters, then '#'. The greedy ".+" can span
                    // several tags on one line. After that, only the first line break is removed.
                    // For example, "#img:a.png#\nHello" becomes "Hello".
                    String regex = "#.+:(\\S+)#";
                    String whitespace = "\\r?\\n";
                    String output = input.replaceAll(regex, "")
                            .replaceFirst(whitespace, "");

                    bodyField.setText(output);
                }else{
                    bodyField.setText(tmpMedia.getBody());
                }
                // Type 3 and type 2 items start a task that gets the title view and the item's
                // image value; other types keep the stored title.
                if(tmpMedia.getType() == 3){
                    new HtmlParserTask(titleField).execute(tmpMedia.getImage());
                }else if(tmpMedia.getType() == 2){
                    new YouTubeInfoTask(titleField).execute(tmpMedia.getImage());
                }

                if(tmpMedia.isStarred()){
                    starBtn.setImageResource(R.drawable.ic_grade_gold_48dp);
                }else{
                    starBtn.setImageResource(R.drawable.ic_grade_white_48dp);
                }

                // An unredeemed coupon gets the shaking coupon indicator. A redeemed coupon falls
                // through to the request check and may get the request indicator instead. Only one
                // indicator is ever visible.
                List<String> redeemed = db.getRedeemedCoupons();
                if(tmpMedia.isCoupon() && !redeemed.contains(tmpMedia.getRevelId())) {
                    requestIndicator.clearAnimation();
                    requestIndicator.setVisibility(View.GONE);
                    couponIndicator.setVisibility(View.VISIBLE);
                    Animation a = AnimationUtils.loadAnimation(this, R.anim.shaking);
                    couponIndicator.startAnimation(a);
                }else if(tmpMedia.isRequest()){
                    couponIndicator.clearAnimation();
                    couponIndicator.setVisibility(View.GONE);
                    requestIndicator.setVisibility(View.VISIBLE);
                    Animation a = AnimationUtils.loadAnimation(this, R.anim.shaking);
                    requestIndicator.startAnimation(a);
                } else{
                    couponIndicator.clearAnimation();
                    couponIndicator.setVisibility(View.GONE);
                    requestIndicator.clearAnimation();
                    requestIndicator.setVisibility(View.GONE);
                }

                // Rebound on every selection so the listeners capture the current item.
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(progress != null){
                            progress.show();
                        }
                        // The share text starts as the item's image value. It is replaced only if
                        // the shortening service returns a usable id.
                        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, tmpMedia.getTitle());
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, tmpMedia.getImage());
                        // The request body is {"longUrl": value}. If put fails, the warning is
                        // logged and an empty object is sent.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("longUrl",tmpMedia.getImage());
                        } catch (JSONException e) {
                            if(MainActivity.LOG_ENABLED) Log.w(LOG_TAG, e);
                        }
                        OkHttpClient client = new OkHttpClient();
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                        Request req = new Request.Builder()
                                .url("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY")
                                .post(body)
                                .build();

                        // enqueue runs the call in the background, so the click returns at once
                        // and the share sheet opens from a callback.
                        client.newCall(req).enqueue(new com.squareup.okhttp.Callback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                startActivity(sharingIntent);
                                progress.dismiss();
                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                try {
                                    // A reply without an "id" field, or a body that is not JSON,
                                    // leaves the long value in place.
                                    JSONObject obj = new JSONObject(response.body().string());
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, obj.getString("id"));
                                } catch (JSONException e) {
                                    if (MainActivity.LOG_ENABLED) Log.w(LOG_TAG, e);
                                }
                                startActivity(sharingIntent);
                                progress.dismiss();
                            }
                        });

                    }
                });

                // An item with id 0 has no database row yet. It is inserted first, and the
                // returned row id is narrowed to int so the star update has a row to target.
                starBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        db = RevelDAO.getInstance(getApplicationContext());
                        if(tmpMedia.getId() == 0){
                            tmpMedia.setId((int)db.insertCoupon(tmpMedia));
                        }
                        // Flips the in-memory flag, the icon and the stored star state together,
                        // so the next click sees the new state.
                        if(tmpMedia.isStarred()){
                            starBtn.setImageResource(R.drawable.ic_grade_white_48dp);
                            tmpMedia.setStarred(false);
                            db.unstarCoupon(tmpMedia.getId());
                        }else {
                            starBtn.setImageResource(R.drawable.ic_grade_gold_48dp);
                            tmpMedia.setStarred(true);
                            db.starCoupon(tmpMedia.getId());
                        }

                    }
                });

            }
        }
    }

    /**
     * The action bar's up arrow acts as back. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Converts density-independent pixels to physical pixels using the 160 dpi baseline,
     * truncating toward zero.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, 5dp at 480 dpi gives 5 × 3.0 = 15 px, and 5dp at 240 dpi gives 7.5, cast to
        // 7.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

}
