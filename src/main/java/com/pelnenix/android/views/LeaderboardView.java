/*
 * Binds one leaderboard row from a LeaderboardEntry. The constructor inflates the row layout into
 * this FrameLayout and caches its child views. setLeaderboardEntry then fills them in: place and
 * name, points, bold text for the current user, a trend arrow and a progress value, and it starts
 * an asynchronous Glide load that shows the profile picture cropped to a circle. Every call
 * rewrites each cached view, so a view bound to one entry can be rebound to another.
 */
package com.pelnenix.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelnenix.android.R;
import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.Utils;

public class LeaderboardView extends FrameLayout {
    private TextView mNameView;
    private TextView mPointsView;
    private ImageView mIconView;
    private ImageView mTrendView;
    private ProgressBar mProgressBar;

    /**
     * Delegates with null attributes so the inflation and view lookup happen in a single
     * constructor.
     */
    public LeaderboardView(Context context) {
        this(context, null);
    }

    public LeaderboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated row directly as this layout's child, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.leaderboard_row, this, true);
        mNameView = (TextView) findViewById(R.id.leaderboardRowName);
        mPointsView = (TextView) findViewById(R.id.leaderboardRowPoints);
        mIconView = (ImageView) findViewById(R.id.leaderboardRowIcon);
        mTrendView = (ImageView) findViewById(R.id.leaderboardRowTrend);
        mProgressBar = (ProgressBar) findViewById(R.id.leaderboardRowProgress);
    }

    public void setLeaderboardEntry(LeaderboardEntry entry, long userId) {
        // Produces text such as "3. X" for place 3 and name X.
        mNameView.setText(Utils.format("%d. %s", entry.getPlace(), entry.getName()));
        mPointsView.setText(String.valueOf(entry.getPoints()));

        // Both branches set a typeface, so a row that was bold for the current user becomes normal
        // again when rebound to another entry.
        if (userId == entry.getUserId()) {
            mNameView.setTypeface(Typeface.DEFAULT_BOLD);

        } else {
            mNameView.setTypeface(Typeface.DEFAULT);
        }

        // A negative trend gets the down arrow aligned to the end, a positive trend the up arrow
        // aligned to the start. Zero shows a transparent resource and leaves the scale type from
        // any earlier binding.
        if (entry.getTrend() < 0) {
            mTrendView.setScaleType(ImageView.ScaleType.FIT_END);
            mTrendView.setImageResource(R.drawable.ic_leaderboard_down);

        } else if (entry.getTrend() > 0) {
            mTrendView.setScaleType(ImageView.ScaleType.FIT_START);
            mTrendView.setImageResource(R.drawable.ic_leaderboard_up);

        } else {
            mTrendView.setImageResource(R.color.transparent);
        }

        mProgressBar.setProgress(entry.getProgress());

        // The image is requested as a bitmap with animation off so that setResource below receives
        // a Bitmap to round. The oval placeholder shows while loading and the profile placeholder
        // shows on failure.
        Glide.with(getContext())
                .load(API.image85(entry.getPictureId()))
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.placeholder_profile)
                .placeholder(R.drawable.placeholder_oval)
                .into(new BitmapImageViewTarget(mIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the loaded bitmap in a drawable with circular corners instead of
                        // setting the raw bitmap.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        mIconView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
