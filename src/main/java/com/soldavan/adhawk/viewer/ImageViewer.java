/*
 * Opened with Intent extras that describe one media item, it fills the screen from them once in
 * onCreate. Redeem state comes from the extras together with the DAO's list of redeemed coupons.
 * Pressing Redeem writes through db.redeemCoupon and switches the two views, and after that branch
 * only showRedeemable and showRedeemed change their visibility. An affidavit is posted every time
 * onCreate runs with a registration key.
 */
package com.soldavan.adhawk.viewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.RevelDAO;

/**
 * Shows one image item with its name and body. A coupon not yet redeemed offers a Redeem button.
 * An item with a registration key is reported to the player API as shown (affidavit).
 */
public class ImageViewer extends ActionBarActivity {
    private static final String LOG_TAG = ImageViewer.class.getSimpleName();

    /**
     * Comes from RevelDAO.getInstance; the redeem click still uses it after onCreate has returned.
     */
    private RevelDAO db;
    private Button redeemBtn;
    private TextView redeemedField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        db = RevelDAO.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show.
        if (extras == null) {
            finish();
            return;
        }
        String image = extras.getString("image");
        String name = extras.getString("name");
        String body = extras.getString("body");
        final String imageId = extras.getString("image_id");
        String regKey = extras.getString("reg_key");
        // Missing boolean and int extras fall back to false and 0, and missing strings come back
        // as null.
        boolean isCoupon = extras.getBoolean("is_coupon", false);
        boolean redeemed = extras.getBoolean("redeemed", false);
        final int mediaId = extras.getInt("media_id", 0);

        bar.setTitle(name);

        final ImageView imageView = (ImageView) findViewById(R.id.viewer_image);
        TextView nameField = (TextView) findViewById(R.id.viewer_name);
        TextView bodyField = (TextView) findViewById(R.id.viewer_body);
        redeemBtn = (Button) findViewById(R.id.viewer_redeem);
        redeemedField = (TextView) findViewById(R.id.viewer_redeemed);

        nameField.setText(name);
        if (body != null) {
            // The "#tag:value#" tags are stripped the way ViewBeaconActivity strips them.
            bodyField.setText(body.replaceAll("#.+:(\\S+)#", "").replaceFirst("\\r?\\n", ""));
        } else {
            // body is null here, so the field shows no text.
            bodyField.setText(body);
        }

        // As in MediaSlideFragment: no request unless the loader was initialised.
        if (ImageLoader.getInstance().isInited()) {
            // On failure or cancellation the placeholder replaces the image; start and complete
            // need no action, because displayImage sets the bitmap itself.
            ImageLoader.getInstance().displayImage(image, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setImageResource(R.drawable.no_image_available);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setImageResource(R.drawable.no_image_available);
                }
            });
        }

        // A coupon counts as redeemed when its row says so or when its revel id is among the
        // redeemed coupons, as ViewBeaconActivity decides for its indicator.
        if (isCoupon && !redeemed && !db.getRedeemedCoupons().contains(imageId)) {
            showRedeemable();
            redeemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes both the local id and the revel id to the DAO; mediaId is 0 when that
                    // extra was absent.
                    db.redeemCoupon(mediaId, imageId);
                    showRedeemed();
                }
            });
        } else if (isCoupon) {
            showRedeemed();
        } else {
            // A plain image shows neither redeem control.
            redeemBtn.setVisibility(View.GONE);
            redeemedField.setVisibility(View.GONE);
        }

        if (regKey != null) {
            // imageId must parse as an integer, because AffidavitPoster.post hands it to
            // Integer.parseInt.
            AffidavitPoster.post(this, regKey, imageId);
        }
    }

    private void showRedeemable() {
        redeemBtn.setVisibility(View.VISIBLE);
        redeemedField.setVisibility(View.GONE);
    }

    private void showRedeemed() {
        redeemBtn.setVisibility(View.GONE);
        redeemedField.setVisibility(View.VISIBLE);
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
