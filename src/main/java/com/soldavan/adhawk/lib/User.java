/*
 * Local user model built on the Player API user, adding fixed gender labels and the preference key
 * under which a user id is saved.
 */
package com.soldavan.adhawk.lib;

import java.util.ArrayList;
import java.util.Calendar;

public class User extends com.soldavan.playerapi.beacon.User
{

    public static final String USER_PREF_TAG = "user_pref_tag";
    public final static String MALE = "Male";
    public final static String FEMALE = "Female";
    public final static String UNKNOWN = "Unknown";

    /**
     * date must be non-null; only its instant, via getTime, is kept as the birth date.
     */
    public User(String gender, Calendar date, ArrayList<String> categories, String emailaddress, String phone, String name, String gcmtoken){
        this.setGender(gender);
        this.setBirthDate(date.getTime());
        this.setCategories(categories);
        this.setEmailAddress(emailaddress);
        this.setPhone(phone);
        this.setName(name);
        this.setGcmInstanceId(gcmtoken);
    }

    /**
     * Every other field keeps whatever the superclass constructor sets; gender starts as Unknown.
     */
    public User(){
        super();
        this.setGender(UNKNOWN);
    }
}
