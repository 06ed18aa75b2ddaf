/*
 * Robolectric tests of the intro pager. Swiping through its pages shows and animates each page's
 * picture while hiding the previous one. Both ways out of the last page start MainActivity, finish
 * the intro and clear the first-time flag. The get-started path continues through MainActivity to
 * the profile screen, but skip does not.
 */
package com.soldavan.adhawk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Rule
    public final TestEnv env = new TestEnv();

    @Before
    public void setUp() {
        // Runs AsyncTasks directly on the calling thread, so work started by the activities
        // finishes before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the intro through its resumed state. It then moves to each listed page in turn
     * without smooth scrolling, idling the looper after each move so page-change callbacks run.
     * With no pages given, it stays on the first page.
     */
    private IntroActivity introOnPage(int... pages) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int page : pages) {
            ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intro;
    }

    private static boolean firstTime() {
        // Uses true as the fallback, so an unset flag counts as a first launch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("first_time", true);
    }

    @Test
    public void pagesAnimateAsTheySwipeAndGetStartedOpensMainThenTheProfile() {
        // Picture ids in page order. Index 0 belongs to page 1, so page p checks pictures[p - 1]
        // and its predecessor pictures[p - 2].
        int[] pictures = {R.id.img_intro_locations_location, R.id.intro_social_image, R.id.intro_learn_save,
                R.id.img_intro_rating_thumb_up};
        IntroActivity intro = introOnPage();
        for (int page = 1; page <= 4; page++) {
            ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(page, false);
            View picture = intro.findViewById(pictures[page - 1]);
            assertEquals(View.VISIBLE, picture.getVisibility());
            assertNotNull(picture.getAnimation());
            // Page 1 has no earlier picture to check.
            if (page > 1) {
                assertEquals(View.INVISIBLE, intro.findViewById(pictures[page - 2]).getVisibility());
            }
        }
        ((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(5, false);
        // Index 5 is the last of the six pages and holds the get-started button; idling lets the
        // page change settle before the click.
        shadowOf(Looper.getMainLooper()).idle();

        intro.findViewById(R.id.btn_intro_account_get_started).performClick();

        // Reads back the intent the intro started, rather than an activity that is actually
        // running.
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertFalse(firstTime());
        // Starting MainActivity from the captured intent shows that it stays open and hands on to
        // the profile screen.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(mainActivity.isFinishing());
        Intent profile = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        ProfileActivity profileActivity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The initial message must be visible when the profile is reached through this path.
        assertEquals(View.VISIBLE, profileActivity.findViewById(R.id.profile_initial_message).getVisibility());
    }

    @Test
    public void skipOpensTheMainScreenOnly() {
        IntroActivity intro = introOnPage(5);

        // The click on textView7 on the last page is the skip path.
        intro.findViewById(R.id.textView7).performClick();

        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // An absent extra reads as false, so this holds whether the intent omits profile or sets
        // it to false.
        assertFalse(main.getBooleanExtra("profile", false));
        assertTrue(intro.isFinishing());
        assertFalse(firstTime());
    }
}
