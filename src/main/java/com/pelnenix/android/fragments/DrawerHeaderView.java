/*
 * A header for the navigation drawer shows the signed-in member's first name, email and a circular
 * profile picture, and opens the member profile screen when tapped. Everything is set up in the
 * constructor. It inflates its own layout into itself, fixes its height from a dimension resource,
 * and loads the profile with a synchronous database call for the user id stored in PrefUtils. If
 * no profile is stored, it shows the user name saved in preferences. The picture is fetched by
 * Glide only when the profile has a picture id other than zero.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.MemberProfileActivity;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.data.MemberProfile;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

public class DrawerHeaderView extends RelativeLayout implements View.OnClickListener {
    public DrawerHeaderView(Context context) {
        // Passing null attributes sends this constructor through the same setup as inflation from
        // XML.
        this(context, null);
    }

    public DrawerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this header, and
        // findViewById on this view reaches them.
        LayoutInflater.from(context).inflate(R.layout.drawer_header_view, this, true);
        // The width matches the parent, and the height comes from R.dimen.drawer_header_height
        // converted to pixels.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.drawer_header_height)));
        init();
    }

    private void init() {
        initViews();
        initProfile();
    }

    private void initViews() {
        setOnClickListener(this);
        // Making the whole header focusable and clickable lets it act as one button.
        setFocusable(true);
        // Padding is given in dp and converted, so it is 16dp at the sides and 8dp at the top and
        // bottom on any screen density.
        int horizontalPadding = Utils.convertDpToPx(16, getContext());
        int verticalPadding = Utils.convertDpToPx(8, getContext());
        setBackgroundResource(R.drawable.drawer_header_background);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    private void initProfile() {
        // The context must be a PelnenixActivity, or this cast throws.
        App spl = ((PelnenixActivity)getContext()).getApp();
        MemberProfile profile = spl.getDataController().loadMemberProfileFromDatabase(PrefUtils.getUserId(getContext()), false, false);

        if (profile != null) {
            // Each field is set only when present, so a missing name or email leaves whatever the
            // layout already shows.
            if (profile.getFirstName() != null) {
                ((TextView) findViewById(R.id.drawerProfileName)).setText(profile.getFirstName());
            }

            if (profile.getEmail() != null) {
                ((TextView) findViewById(R.id.drawerProfileEmail)).setText(profile.getEmail());
            }
        } else {
            ((TextView) findViewById(R.id.drawerProfileName)).setText(PrefUtils.getUserName(getContext()));
        }

        // A picture id of 0 means there is no picture, so the icon from the layout stays.
        if (profile != null && profile.getPictureId() != 0) {
            final ImageView imageView = (ImageView) findViewById(R.id.drawerProfileIcon);
            Glide.with(getContext())
                    .load(API.image85(profile.getPictureId()))
                    .asBitmap()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), MemberProfileActivity.class);
        // The extra tells MemberProfileActivity that it was opened from the drawer.
        intent.putExtra("startFromDrawer", true);
        // The context must be able to start activities, which holds when it is the activity the
        // header was built with.
        getContext().startActivity(intent);
    }
}
