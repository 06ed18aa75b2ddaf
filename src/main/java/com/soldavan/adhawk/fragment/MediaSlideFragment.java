/*
 * Shows one media item as a square picture as wide as the screen, and opens a matching viewer when
 * the picture is tapped. newInstance stores the item in the fragment's arguments under
 * "media_item", and onCreate reads it back and picks the picture URL. onCreateView then loads that
 * URL through the shared ImageLoader and attaches one of four click actions, chosen by the item's
 * type. onCreate only finds the item when the fragment was built through newInstance, and the
 * later steps read the media field that it fills.
 */
package com.soldavan.adhawk.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.Media;
import com.soldavan.adhawk.viewer.ImageViewer;
import com.soldavan.adhawk.viewer.VideoViewer;
import com.soldavan.adhawk.viewer.YouTubeViewer;

public class MediaSlideFragment extends Fragment {
    private static final String LOG_TAG = MediaSlideFragment.class.getSimpleName();
    private Media media;
    /**
     * Stays at this initial value when no media item was found in the arguments.
     */
    private String imageUrl = "";

    /**
     * Packs the item as a Parcelable into the argument bundle, which the framework keeps with the
     * fragment and returns through getArguments, so the item is still there when the fragment is
     * recreated.
     */
    public static MediaSlideFragment newInstance(Media item) {
        MediaSlideFragment myFragment = new MediaSlideFragment();

        Bundle args = new Bundle();
        args.putParcelable("media_item", item);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            media = (Media) data.getParcelable("media_item");
        }

        // Type 0 items use their full image as the picture; every other type shows its thumbnail
        // URL instead.
        if (media != null) {
            if (media.getType() == 0) {
                imageUrl = media.getImage();
            } else {
                imageUrl = media.getThumbUrl();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_media_slide, container, false);
        ImageView overlay = (ImageView) rootView.findViewById(R.id.video_overlay);
        final ImageView image = (ImageView) rootView.findViewById(R.id.img_card_image);

        // The image is sized to the screen width in both directions, so on a 1080-pixel-wide
        // display it becomes a 1080 by 1080 square.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        // The load is attempted only once the ImageLoader singleton has been initialised;
        // otherwise no picture is requested.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(imageUrl, image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load falls back to the bundled placeholder drawable; a cancelled
                    // load does the same below.
                    image.setImageResource(R.drawable.no_image_available);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    image.setImageResource(R.drawable.no_image_available);
                }
            });
        }

        // Setup the click listeners for the different actions
        View.OnClickListener videoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video viewer gets the item's image field as the video source, plus its id
                // and registration key.
                Intent videoIntent = new Intent(getActivity(), VideoViewer.class);
                videoIntent.putExtra("video", media.getImage());
                videoIntent.putExtra("video_id", media.getRevelId());
                videoIntent.putExtra("reg_key", media.getRegistrationKey());
                startActivity(videoIntent);
            }
        };

        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image viewer receives the full item details, including the coupon and
                // redeemed flags.
                Intent couponIntent = new Intent(getActivity(), ImageViewer.class);
                couponIntent.putExtra("image", media.getImage());
                couponIntent.putExtra("name", media.getTitle());
                couponIntent.putExtra("body", media.getBody());
                couponIntent.putExtra("image_id", media.getRevelId());
                couponIntent.putExtra("reg_key", media.getRegistrationKey());
                couponIntent.putExtra("is_coupon", media.isCoupon());
                couponIntent.putExtra("redeemed", media.isRedeemed());
                couponIntent.putExtra("media_id", media.getId());
                startActivity(couponIntent);
            }
        };

        View.OnClickListener youtubeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent couponIntent = new Intent(getActivity(), YouTubeViewer.class);
                // For this type the image field holds the YouTube id passed to the viewer.
                couponIntent.putExtra("youtube_id", media.getImage());
                startActivity(couponIntent);
            }
        };

        View.OnClickListener webpageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri formattedUrl;
                if (!media.getImage().startsWith("http")) {
                    formattedUrl = Uri.parse("http://" + media.getImage());
                } else {
                    formattedUrl = Uri.parse(media.getImage());
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, formattedUrl);
                try {
                    getActivity().startActivity(browserIntent);
                } catch (ActivityNotFoundException ex) {
                    // No activity can open the URL; ignore the click
                }
            }
        };

        // Setup the click listener for what we are
        if (media.getType() == 1) {
            // Only type 1 shows the video overlay and types 0, 2 and 3 hide it; any other type
            // leaves the image without a click listener and the overlay as the layout defines it.
            image.setOnClickListener(videoClickListener);
            overlay.setVisibility(View.VISIBLE);
        } else if (media.getType() == 0) {
            image.setOnClickListener(imageClickListener);
            overlay.setVisibility(View.GONE);
        } else if (media.getType() == 2) {
            image.setOnClickListener(youtubeClickListener);
            overlay.setVisibility(View.GONE);
        } else if (media.getType() == 3) {
            image.setOnClickListener(webpageClickListener);
            overlay.setVisibility(View.GONE);
        }

        return rootView;
    }

}
