/*
 * Stand-in for the MaterialNavigationDrawer library's section (it.neokree), written for this project from
 * its caller MainActivity: one drawer row (icon, title, notification count) and its target, a Fragment
 * shown in the content area, an Intent started, or a MaterialSectionListener called.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public class MaterialSection {

    private final String title;
    private final Fragment targetFragment;
    private final Intent targetIntent;
    private final MaterialSectionListener targetListener;
    private final LinearLayout view;
    private final ImageView iconView;
    private final TextView notificationsView;

    private MaterialSection(Context context, String title, Fragment fragment, Intent intent, MaterialSectionListener listener) {
        this.title = title;
        this.targetFragment = fragment;
        this.targetIntent = intent;
        this.targetListener = listener;

        float density = context.getResources().getDisplayMetrics().density;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinimumHeight((int) (48 * density));
        view.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        view.setClickable(true);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density));
        iconParams.rightMargin = (int) (32 * density);
        view.addView(iconView, iconParams);

        TextView titleView = new TextView(context);
        titleView.setId(MaterialNavigationDrawer.ID_SECTION_TITLE);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(0xDE000000);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        view.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        notificationsView = new TextView(context);
        notificationsView.setId(MaterialNavigationDrawer.ID_SECTION_NOTIFICATIONS);
        notificationsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        notificationsView.setTextColor(0x8A000000);
        notificationsView.setVisibility(View.GONE);
        view.addView(notificationsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public MaterialSection(Context context, String title, Fragment target) {
        this(context, title, target, null, null);
    }

    public MaterialSection(Context context, String title, Intent target) {
        this(context, title, null, target, null);
    }

    public MaterialSection(Context context, String title, MaterialSectionListener target) {
        this(context, title, null, null, target);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
    }

    /** Shows the count beside the title. */
    public void setNotifications(int notifications) {
        notificationsView.setText(String.valueOf(notifications));
        notificationsView.setVisibility(View.VISIBLE);
    }

    public String getTitle() {
        return title;
    }

    /** The drawer row; a click on it selects the section. */
    public View getView() {
        return view;
    }

    public Fragment getTargetFragment() {
        return targetFragment;
    }

    public Intent getTargetIntent() {
        return targetIntent;
    }

    public MaterialSectionListener getTargetListener() {
        return targetListener;
    }
}
