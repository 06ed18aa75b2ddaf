/*
 * Lets the user view and edit a profile stored in the default shared preferences. onCreate copies
 * each stored value into its widget, and tapping the picture launches an image picker whose result
 * comes back through onActivityResult. save reads the widgets back, writes every key in one editor
 * and sends the resulting user to BeaconClient. buildUser is static so other code can build the
 * same User from preferences without this screen. A picked picture lives only in picturePath until
 * Save, so leaving without saving drops it.
 */
package com.soldavan.adhawk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.soldavan.adhawk.R;
import com.soldavan.adhawk.lib.BeaconClient;
import com.soldavan.adhawk.lib.User;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Edits the profile kept in the default preferences ("username", "email", "phone", "gender",
 * "birthdate", "profilepic"); Save stores it, sends the user to the server and closes.
 */
public class ProfileActivity extends ActionBarActivity {

    private static final String LOG_TAG = ProfileActivity.class.getSimpleName();

    /**
     * Request code that tags the image pick, so onActivityResult can tell its result from any
     * other.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    private SharedPreferences prefs;

    private ImageView picture;
    private EditText username;
    private EditText email;
    private EditText phone;
    private RadioGroup gender;
    private DatePicker birthDate;

    /**
     * Path of the chosen picture, or empty when there is none. It changes on a pick but reaches
     * preferences only in save.
     */
    private String picturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.main_profile_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // "initial" is set when the intro's Get Started leads here
        if (getIntent().getBooleanExtra("initial", false)) {
            findViewById(R.id.profile_initial_message).setVisibility(View.VISIBLE);
        }

        picture = (ImageView) findViewById(R.id.profile_picture);
        username = (EditText) findViewById(R.id.profile_username);
        email = (EditText) findViewById(R.id.profile_email);
        phone = (EditText) findViewById(R.id.profile_phone);
        gender = (RadioGroup) findViewById(R.id.profile_gender);
        birthDate = (DatePicker) findViewById(R.id.profile_birthdate);
        Button save = (Button) findViewById(R.id.profile_save);

        username.setText(prefs.getString("username", ""));
        email.setText(prefs.getString("email", ""));
        phone.setText(prefs.getString("phone", ""));

        // Any stored value other than the two known constants, including a missing key that
        // defaults to UNKNOWN, selects the unknown button.
        String storedGender = prefs.getString("gender", User.UNKNOWN);
        if (User.MALE.equals(storedGender)) {
            gender.check(R.id.profile_gender_male);
        } else if (User.FEMALE.equals(storedGender)) {
            gender.check(R.id.profile_gender_female);
        } else {
            gender.check(R.id.profile_gender_unknown);
        }

        Calendar date = Calendar.getInstance();
        // With no stored birth date the current time is both the start value and the default, so
        // the picker opens at today's date.
        date.setTimeInMillis(prefs.getLong("birthdate", date.getTimeInMillis()));
        birthDate.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        picturePath = prefs.getString("profilepic", "");
        // An empty path leaves the layout's own image in place; see showPicture.
        showPicture(picturePath);

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // When no installed app answers ACTION_PICK on the media store, fall back to a
                // generic content chooser limited to images.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                }
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String path = getPath(data.getData());
                // A URI whose file path cannot be resolved keeps the previous picture and path.
                if (path != null) {
                    picturePath = path;
                    showPicture(picturePath);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void save() {
        String selectedGender;
        int checked = gender.getCheckedRadioButtonId();
        if (checked == R.id.profile_gender_male) {
            selectedGender = User.MALE;
        } else if (checked == R.id.profile_gender_female) {
            selectedGender = User.FEMALE;
        } else {
            selectedGender = User.UNKNOWN;
        }

        Calendar date = Calendar.getInstance();
        // clear() zeroes the time of day, so the stored value is midnight of the picked date in
        // the default time zone, not that date at the current hour.
        date.clear();
        date.set(birthDate.getYear(), birthDate.getMonth(), birthDate.getDayOfMonth());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username.getText().toString().trim());
        editor.putString("email", email.getText().toString().trim());
        editor.putString("phone", phone.getText().toString().trim());
        editor.putString("gender", selectedGender);
        editor.putLong("birthdate", date.getTimeInMillis());
        editor.putString("profilepic", picturePath);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so buildUser on the next line reads them.
        editor.apply();

        // The application context is passed because this activity finishes right after the call.
        BeaconClient.updateUser(buildUser(this), getApplicationContext());

        finish();
    }

    /**
     * The user as the profile preferences describe it, with the push token that
     * RegistrationIntentService keeps under "gcm_token".
     */
    public static User buildUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Calendar date = Calendar.getInstance();
        // A missing birth date first becomes the current time, so the constructor never gets null;
        // it is set to null below instead.
        date.setTimeInMillis(prefs.getLong("birthdate", date.getTimeInMillis()));

        // Missing email, phone, username and token reach User as null, a missing gender as
        // UNKNOWN; the list argument always starts empty here.
        User user = new User(prefs.getString("gender", User.UNKNOWN), date, new ArrayList<String>(),
                prefs.getString("email", null), prefs.getString("phone", null),
                prefs.getString("username", null), prefs.getString("gcm_token", null));
        if (!prefs.contains("birthdate")) {
            // no birth date was ever entered
            user.setBirthDate(null);
        }
        return user;
    }

    private void showPicture(String path) {
        // An empty path means no picture. A file that BitmapFactory cannot decode returns null and
        // leaves the current image showing.
        if (!path.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                picture.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The file path behind a picked image: the path itself for a file URI, else the media store's
     * data column.
     */
    private String getPath(Uri uri) {
        // A file URI already carries the file path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any other URI is asked for the media store DATA column. The result is null when the
        // provider returns no cursor or no row, and the cursor is closed whenever one came back.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
