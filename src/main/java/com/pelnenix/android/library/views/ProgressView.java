package com.pelnenix.android.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnenix.android.library.sportlyzerlibrary.R;
import com.pelnenix.android.library.utils.Utils;

/**
 * Centred logo overlay whose centre part rotates while visible. It appears only after MIN_DELAY
 * and, once shown, stays for at least MIN_SHOW_TIME, so short tasks do not flicker.
 */
public class ProgressView extends FrameLayout {

    private static final int MIN_SHOW_TIME = 500; // ms
    private static final int MIN_DELAY = 500; // ms

    private Animation mAnimation;
    private ImageView mLogoCentreView;
    private ImageView mLogoView;
    private final Runnable mDelayedHide = new Runnable() {
        @Override
        public void run() {
            mPostedHide = false;
            // -1 makes a later hide() treat the view as never shown and hide at once.
            mStartTime = -1;
            setVisibility(View.GONE);
        }
    };
    private final Runnable mDelayedShow = new Runnable() {
        @Override
        public void run() {
            mPostedShow = false;
            // A hide() during the delay sets mDismissed, so a show that already fired does
            // nothing.
            if (!mDismissed) {
                mStartTime = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
            }
        }
    };
    private boolean mDismissed = false;
    private boolean mPostedHide = false;

    private boolean mPostedShow = false;
    /**
     * null means no visibility change has been seen, so the first one always starts or stops the
     * animation.
     */
    private Integer mPreviousVisibility;
    /**
     * -1 means not currently shown: either never shown, waiting on the delay, or already hidden.
     */
    private long mStartTime = -1;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ProgressView, 0, 0);

        int tint;
        int logoSize;

        try {
            tint = a.getColor(R.styleable.ProgressView_tint, Color.WHITE);
            logoSize = a.getDimensionPixelSize(R.styleable.ProgressView_size,
                    Utils.convertDpToPx(56, context));
        } finally {
            a.recycle();
        }

        mLogoView = createImageView(R.drawable.ic_logo_without_centre_dark, logoSize);
        mLogoCentreView = createImageView(R.drawable.ic_logo_centre_dark, logoSize);

        // A tint equal to white leaves the logos unfiltered, the same as no tint.
        if (tint != Color.WHITE) {
            setColorFilter(tint);
        }

        addView(mLogoView);
        addView(mLogoCentreView);

        // Being clickable, the overlay consumes touches so they do not reach views beneath it.
        setClickable(true);

        mAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_view_rotate);
    }

    public void setColorFilter(int color) {
        mLogoCentreView.setColorFilter(color);
        mLogoView.setColorFilter(color);
    }

    private ImageView createImageView(@DrawableRes int drawableRes, int size) {
        ImageView imageView = new ImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(size, size, Gravity.CENTER);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(drawableRes);

        return imageView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pending delayed show or hide runnables are dropped on both attach and detach; a pending
        // show is posted again on attach.
        removeCallbacks();
        if (mPostedShow) {
            postDelayed(mDelayedShow, MIN_DELAY);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks();
    }

    private void removeCallbacks() {
        removeCallbacks(mDelayedHide);
        removeCallbacks(mDelayedShow);
    }

    /**
     * Hide the progress view if it is visible. The progress view will not be
     * hidden until it has been shown for at least a minimum show time. If the
     * progress view was not yet visible, cancels showing the progress view.
     */
    public void hide() {
        mDismissed = true;
        removeCallbacks(mDelayedShow);
        mPostedShow = false;

        long diff = System.currentTimeMillis() - mStartTime;
        // The -1 check sends a never-shown view to the immediate hide instead of delaying.
        if (diff < MIN_SHOW_TIME && mStartTime != -1) {
            // The progress view has not been shown long enough
            // so delay a bit
            if (!mPostedHide) {
                // Only one delayed hide is posted. For a view shown at t=1000 and hidden at
                // t=1200, the delay is 300 ms.
                postDelayed(mDelayedHide, MIN_SHOW_TIME - diff);
                mPostedHide = true;
            }
        } else {
            // Shown long enough or never shown, so hide right away
            setVisibility(View.GONE);
        }
    }

    /**
     * Show the progress view if it isn't already visible. If the process
     * completes before the timeout period, the progress view won't be shown.
     */
    public void show() {
        // Reset the start time.
        mStartTime = -1;
        mDismissed = false;
        removeCallbacks(mDelayedHide);
        mPostedHide = false;

        // Repeated show() calls do not restart the delay; the first posted runnable decides when
        // it appears.
        if (!mPostedShow) {
            postDelayed(mDelayedShow, MIN_DELAY);
            mPostedShow = true;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (isInEditMode()) {
            return;
        }

        // Reacts only to changes of this view or its direct parent; other ancestors are ignored.
        if (this == changedView || getParent() == changedView) {
            // Still null if this runs before the constructor body has created the views.
            if (mLogoCentreView != null) {
                if (mPreviousVisibility == null || visibility != mPreviousVisibility) {
                    if (visibility == VISIBLE) {
                        // Set again on each show because hiding sets the same shared Animation to
                        // 0 repeats.
                        mAnimation.setRepeatCount(Animation.INFINITE);
                        mLogoCentreView.startAnimation(mAnimation);
                    } else if (mLogoCentreView.getAnimation() != null) {
                        // Zero repeats let the current turn finish instead of cutting the rotation
                        // off.
                        mLogoCentreView.getAnimation().setRepeatCount(0);
                    }

                    mPreviousVisibility = visibility;
                }
            }
        }
    }
}
