package com.pelnenix.android.library.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fades a view in (to VISIBLE) or out (to INVISIBLE or GONE) over the given milliseconds. A view
 * faded out takes the given visibility when the fade ends; a new start cancels a running fade.
 */
public class AlphaVisibilityAnimation {

    private final View mView;
    private final int mDuration;
    private final int mVisibility;

    public AlphaVisibilityAnimation(View view, int duration, int visibility) {
        mView = view;
        mDuration = duration;
        mVisibility = visibility;
    }

    public void start() {
        mView.animate().cancel();
        if (mVisibility == View.VISIBLE) {
            if (mView.getVisibility() != View.VISIBLE) {
                mView.setAlpha(0f);
                mView.setVisibility(View.VISIBLE);
            }
            mView.animate().alpha(1f).setDuration(mDuration).setListener(null);
        } else {
            mView.animate().alpha(0f).setDuration(mDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mView.setVisibility(mVisibility);
                }
            });
        }
    }
}
