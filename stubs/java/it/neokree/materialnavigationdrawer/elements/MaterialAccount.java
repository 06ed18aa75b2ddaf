/*
 * Stand-in for the MaterialNavigationDrawer library's account (it.neokree), written for this project from
 * its caller MainActivity: the drawer header's title, subtitle, photo and background.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

public class MaterialAccount {

    private final Resources resources;
    private String title;
    private String subTitle;
    private int photoRes;
    private Bitmap photo;
    private final int backgroundRes;

    public MaterialAccount(Resources resources, String title, String subTitle, int photoRes, int backgroundRes) {
        this.resources = resources;
        this.title = title;
        this.subTitle = subTitle;
        this.photoRes = photoRes;
        this.backgroundRes = backgroundRes;
    }

    public MaterialAccount(Resources resources, String title, String subTitle, Bitmap photo, int backgroundRes) {
        this(resources, title, subTitle, 0, backgroundRes);
        this.photo = photo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /** The photo: the Bitmap when one was given, else the resource; null when there is neither. */
    public Drawable getPhoto() {
        if (photo != null) {
            return new BitmapDrawable(resources, photo);
        }
        return photoRes != 0 ? ResourcesCompat.getDrawable(resources, photoRes, null) : null;
    }

    public Drawable getBackground() {
        return backgroundRes != 0 ? ResourcesCompat.getDrawable(resources, backgroundRes, null) : null;
    }
}
