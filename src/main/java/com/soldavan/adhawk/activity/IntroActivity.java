/*
 * Runs a six-page swipeable introduction whose pages animate their graphics as each becomes the
 * selected page. A FragmentStatePagerAdapter builds one fragment per position, and each fragment's
 * onCreateView stores its views in static fields of the activity and starts a looping fade on its
 * swipe hints. When the pager reports a selection, onPageSelected reads those same static fields
 * to play the entry animation for that position's graphic and exit animations for the rest. The
 * last page writes first_time as false to the default shared preferences, opens MainActivity and
 * finishes the intro.
 */
package com.soldavan.adhawk.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavan.adhawk.R;

public class IntroActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private final String LOG_TAG = IntroActivity.class.getSimpleName();

    private final Boolean LOG_ENABLED = false;

    /**
     * getCount returns this, and getItem maps positions 0 to 5 to pages, so a larger count without
     * a new branch in getItem would repeat the welcome page.
     */
    private static final int NUM_PAGES = 6;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * The three swipe fields are reassigned by every page that has hints, so they point at the
     * hints of whichever page was inflated last.
     */
    private static ImageView swipe1;
    private static ImageView swipe2;
    private static ImageView swipe3;
    /**
     * Each remaining field is set by exactly one page's onCreateView and stays null until that
     * page is first created, which is why onPageSelected checks each one for null.
     */
    private static ImageView thumbUp;
    private static ImageView thumbDown;
    private static FrameLayout cardFrame;
    private static ImageView location;
    private static ImageView social;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter uses the support fragment manager, so pages are support fragments that the
        // pager adds and removes itself.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Registering the activity here is what makes page changes drive the graphic animations in
        // onPageSelected.
        mPager.setOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back steps one page left, for example from page 3 to page 2, and only on page 0 leaves
        // the intro.
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Required by OnPageChangeListener; scroll progress drives no animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each block shows one page's graphic with an entry animation when its position is selected,
     * and otherwise starts an exit animation and then hides the view; the exit branch runs on
     * every other selection, even when the view is already hidden.
     */
    @Override
    public void onPageSelected(int position) {

        if(cardFrame != null) {
            // Position 3 is the rewards page in getItem, which owns cardFrame.
            if (position == 3) {
                cardFrame.setVisibility(View.VISIBLE);
                Animation cardAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                cardFrame.startAnimation(cardAnimation);

            } else {
                // The exit animation is started before the visibility change, so the two steps
                // must stay in this order.
                Animation cardAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                cardFrame.startAnimation(cardAnimation);
                cardFrame.setVisibility(View.INVISIBLE);
            }
        }

        if(location != null){
                // Position 1 is the locations page, which owns location.
                if(position == 1) {
                        location.setVisibility(View.VISIBLE);
                        Animation locationAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_from_top);
                        location.startAnimation(locationAnimation);
                    }else{
                        Animation locationAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_from_bottom);
                        location.startAnimation(locationAnimation);
                        location.setVisibility(View.INVISIBLE);
                    }
            }

        if(social != null){
            // Position 2 is the social page, which owns social.
            if(position == 2){
                social.setVisibility(View.VISIBLE);
                Animation socialAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fold_up_from_bottom);
                social.startAnimation(socialAnimation);
            }else{
                Animation socialAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fold_down_from_top);
                social.startAnimation(socialAnimation);
                social.setVisibility(View.INVISIBLE);
            }
        }

        // Both thumbs are assigned together by the rating page at position 4, so they are null or
        // set as a pair.
        if((thumbDown != null) && (thumbUp != null)) {
            if (position == 4) {
                thumbDown.setVisibility(View.VISIBLE);
                thumbUp.setVisibility(View.VISIBLE);
                Animation thumbUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_hinge_up);
                thumbUp.startAnimation(thumbUpAnimation);
                Animation thumbDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_hinge_down);
                thumbDown.startAnimation(thumbDownAnimation);
            } else {
                Animation thumbUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_hinge_down);
                thumbUp.startAnimation(thumbUpAnimation);
                Animation thumbDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_hinge_up);
                thumbDown.startAnimation(thumbDownAnimation);

                thumbDown.setVisibility(View.INVISIBLE);
                thumbUp.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Required by OnPageChangeListener; scroll state is not used.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * These fragments are public static classes, as the support FragmentManager requires, and
     * onCreateView assigns the activity's static view fields.
     */
    @SuppressLint("ValidFragment")
    public static class IntroFragmentWelcome extends Fragment {
        /**
         * A public no-argument constructor lets the FragmentManager re-create the page from saved
         * state; each page class keeps one for the same reason.
         */
        public IntroFragmentWelcome() {

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page, container, false);

            swipe1 = (ImageView) rootView.findViewById(R.id.intro_main_swipe_1);
            swipe2 = (ImageView) rootView.findViewById(R.id.intro_main_swipe_2);
            swipe3 = (ImageView) rootView.findViewById(R.id.intro_main_swipe_3);

            // Starts the fade loop on the swipe views this page just stored, replacing those of
            // earlier pages in the static fields.
            showSwipeAnimations();
            return rootView;
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragmentLogin extends Fragment {
        public IntroFragmentLogin() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page_account, container, false);

            Button getStarted = (Button) rootView.findViewById(R.id.btn_intro_account_get_started);
            TextView skip = (TextView) rootView.findViewById(R.id.textView7);

            // Both buttons take the same path, except that only this one adds the profile extra
            // set to true.
            getStarted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    // apply writes the preference asynchronously, so the launch below does not
                    // wait for disk.
                    prefEditor.putBoolean("first_time", false);
                    prefEditor.apply();

                    mainIntent.putExtra("profile", true);
                    startActivity(mainIntent);

                    // Finishing removes the intro from the back stack, so Back in MainActivity
                    // does not return here.
                    getActivity().finish();
                }
            });

            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    prefEditor.putBoolean("first_time", false);
                    prefEditor.apply();

                    startActivity(mainIntent);

                    getActivity().finish();
                }
            });

            return rootView;
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragmentRating extends Fragment {
        public IntroFragmentRating() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page_rating, container, false);

            // The thumbs' visibility is left to the layout here and is changed only by
            // onPageSelected at position 4.
            thumbUp = (ImageView) rootView.findViewById(R.id.img_intro_rating_thumb_up);
            thumbDown = (ImageView) rootView.findViewById(R.id.img_intro_rating_thumb_down);

            swipe1 = (ImageView) rootView.findViewById(R.id.intro_rating_swipe_1);
            swipe2 = (ImageView) rootView.findViewById(R.id.intro_rating_swipe_2);
            swipe3 = (ImageView) rootView.findViewById(R.id.intro_rating_swipe_3);

            showSwipeAnimations();
            return rootView;
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragmentSocial extends Fragment {
        public IntroFragmentSocial() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page_social, container, false);

            social = (ImageView) rootView.findViewById(R.id.intro_social_image);

            swipe1 = (ImageView) rootView.findViewById(R.id.intro_social_swipe_1);
            swipe2 = (ImageView) rootView.findViewById(R.id.intro_social_swipe_2);
            swipe3 = (ImageView) rootView.findViewById(R.id.intro_social_swipe_3);

            showSwipeAnimations();
            return rootView;
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragmentLocations extends Fragment {
        public IntroFragmentLocations() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page_locations, container, false);

            swipe1 = (ImageView) rootView.findViewById(R.id.intro_location_swipe_1);
            swipe2 = (ImageView) rootView.findViewById(R.id.intro_location_swipe_2);
            swipe3 = (ImageView) rootView.findViewById(R.id.intro_location_swipe_3);

            location = (ImageView) rootView.findViewById(R.id.img_intro_locations_location);

            showSwipeAnimations();
            return rootView;
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragmentRewards extends Fragment {
        public IntroFragmentRewards() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.intro_page_rewards, container, false);

            cardFrame = (FrameLayout) rootView.findViewById(R.id.intro_learn_save);
            // The card stays hidden until position 3 is selected and the slide up animation shows
            // it.
            cardFrame.setVisibility(View.INVISIBLE);

            // With attachToRoot true, inflate adds the card layout into cardFrame and returns
            // cardFrame itself, so the search below runs inside the frame.
            FrameLayout cardHolder = (FrameLayout) inflater.inflate(R.layout.activity_intro_card, cardFrame, true);
            ImageView cardImage = (ImageView) cardHolder.findViewById(R.id.card_icon);
            cardImage.setVisibility(View.VISIBLE);

            swipe1 = (ImageView) rootView.findViewById(R.id.intro_rewards_swipe_1);
            swipe2 = (ImageView) rootView.findViewById(R.id.intro_rewards_swipe_2);
            swipe3 = (ImageView) rootView.findViewById(R.id.intro_rewards_swipe_3);

            showSwipeAnimations();
            return rootView;
        }
    }

    /**
     * Fades the three swipe hints of the page created last, one after another in a loop. swipe3
     * starts at 100 ms, swipe2 at 200 ms and swipe1 at 300 ms. Each fades from 1 to 0 over 700 ms,
     * reverses and repeats until the page's view leaves the window. For example, swipe3 is hidden
     * at 800 ms and fully back at 1500 ms.
     */
    private static void showSwipeAnimations() {
        // Declared final so the detach listener below can cancel the same set.
        final AnimatorSet animSet = new AnimatorSet();

        // Each animator drives the view's alpha property from fully opaque to fully transparent.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(swipe1, "alpha", 1f, 0f);
        ObjectAnimator fadeAnim2 = ObjectAnimator.ofFloat(swipe2, "alpha", 1f, 0f);
        ObjectAnimator fadeAnim3 = ObjectAnimator.ofFloat(swipe3, "alpha", 1f, 0f);

        animSet.play(fadeAnim3).after(100);
        animSet.play(fadeAnim2).after(200);
        animSet.play(fadeAnim).after(300);

        // setDuration returns the same ObjectAnimator, so the repeat mode is set on it in the
        // chain; all settings are made before the set starts.
        fadeAnim.setDuration(700).setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnim.setRepeatCount(ObjectAnimator.INFINITE);
        fadeAnim2.setDuration(700).setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnim2.setRepeatCount(ObjectAnimator.INFINITE);
        fadeAnim3.setDuration(700).setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnim3.setRepeatCount(ObjectAnimator.INFINITE);

        // The set captured the current swipe views, so later reassignment of the static fields
        // does not redirect this loop.
        animSet.start();
        // A destroyed page or activity detaches the view, which ends its loop.
        swipe1.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}
            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancelling the set stops all three animators, so one listener on swipe1 ends the
                // whole loop.
                animSet.cancel();
            }
        });
    }

    /**
     * Each position's fragment can be destroyed when far from the current page and rebuilt through
     * getItem, which runs onCreateView again and reassigns the static fields.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created on each call; positions map 0 welcome, 1 locations, 2
            // social, 3 rewards, 4 rating, 5 login, and any other value falls back to welcome.
            return (position == 0) ? new IntroFragmentWelcome() :
                    (position == 1) ? new IntroFragmentLocations() :
                            (position == 2) ? new IntroFragmentSocial() :
                                    (position == 3) ? new IntroFragmentRewards() :
                                            (position == 4) ? new IntroFragmentRating() :
                                                    (position == 5) ? new IntroFragmentLogin() :
                                                            new IntroFragmentWelcome();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
