/*
 * Saves the profile screen twice and checks that each save writes the name and gender to the
 * default shared preferences and reaches the test server held by the TestEnv rule. The helper
 * fills the username, taps a gender button and the save button, then drains the main looper. The
 * first save creates a user and stores its server id under the user tag preference. The second
 * save finds that id and updates the same user with a PUT.
 */
package com.soldavan.adhawk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.TestEnv;
import com.soldavan.adhawk.lib.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public final TestEnv env = new TestEnv();

    /**
     * These are the same default preferences the activity uses, so the test can seed the token and
     * email and then read back what the save wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Running AsyncTask work inline makes the save's server call finish during the click, so
        // idling the main looper afterwards is enough to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ProfileActivity save(String name, int genderButton) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.profile_username)).setText(name);
        profile.findViewById(genderButton).performClick();
        profile.findViewById(R.id.profile_save).performClick();
        // Callbacks posted to the paused main looper, including the task's completion, run only
        // when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    @Test
    public void saveStoresTheProfileAndCreatesThenUpdatesTheUserOnTheServer() {
        // commit is used rather than apply so the values are stored before the activity is built
        // and reads them.
        prefs.edit().putString("gcm_token", "token-1").putString("email", "ann@example.com").commit();

        assertTrue(save("Ann", R.id.profile_gender_female).isFinishing());

        assertEquals("Ann", prefs.getString("username", null));
        assertEquals(User.FEMALE, prefs.getString("gender", null));
        // The count is the user from the server's data file plus the one this save created.
        assertEquals(2, env.server.getUsers().size());
        JsonObject created = env.server.getUsers().get(1); // after the data file's user
        String id = created.get("id").getAsString();
        assertEquals(id, prefs.getString("user_pref_tag", null));
        assertEquals("Ann", created.get("name").getAsString());
        assertEquals("ann@example.com", created.get("emailAddress").getAsString());
        assertEquals("token-1", created.get("gcmInstanceId").getAsString());

        // This is a fresh activity, so the email must come back from preferences, and the stored
        // id must turn the save into an update.
        ProfileActivity second = save("Ann Lee", R.id.profile_gender_male);
        assertEquals("ann@example.com", ((EditText) second.findViewById(R.id.profile_email)).getText().toString());

        // An unchanged count and a final PUT show the update path was taken rather than a second
        // create.
        assertEquals(2, env.server.getUsers().size());
        assertEquals("PUT", env.server.getCalls().get(env.server.getCalls().size() - 1).method);
        assertEquals("Ann Lee", env.server.getUser(id).get("name").getAsString());
        assertEquals(User.MALE, env.server.getUser(id).get("gender").getAsString());
        assertEquals(id, prefs.getString("user_pref_tag", null));
    }
}
