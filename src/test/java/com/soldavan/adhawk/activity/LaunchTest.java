/*
 * Checks the fresh-install launch path without TestEnv. The package's launcher intent targets
 * MainActivity, which starts the intro, whose pager holds six pages.
 */
package com.soldavan.adhawk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainActivityWhichHandsOverToTheIntroOnAFreshInstall() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Under target SDK 23 a phone would grant location and Bluetooth only when asked at run time; the code never asks.
        assertEquals(22, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);

        // setup drives the activity through create, start and resume, so every activity it
        // launches in those steps is recorded.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Returns the first recorded start, so the intro must be the first activity MainActivity
        // launches.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // Six pages means indices 0 to 5, the range IntroActivityTest moves through.
        assertEquals(6, ((android.support.v4.view.ViewPager) intro.findViewById(com.soldavan.adhawk.R.id.pager)).getAdapter().getCount());
    }
}
