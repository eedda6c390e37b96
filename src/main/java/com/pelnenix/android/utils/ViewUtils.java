/*
 * Builds divider views from the list_divider_holo_light drawable for use in LinearLayouts: one
 * fills the parent's width and one its height.
 */
package com.pelnenix.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.android.R;

public abstract class ViewUtils {
	
	/**
	 * Returns a horizontal divider that fits inside LinearLayouts
	 */
	public static View divider(Context context) {
        ImageView divider = new ImageView(context);
        // Width fills the parent and height wraps the drawable, giving a line across a vertical
        // LinearLayout.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.drawable.list_divider_holo_light);
        return divider;
	}
	
	/**
	 * Returns a vertical divider that fits inside LinearLayouts
	 */
    public static View dividerHorizontal(Context context) {
        ImageView divider = new ImageView(context);
        // Height fills the parent and width wraps the drawable, giving a line between children of
        // a horizontal LinearLayout.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.drawable.list_divider_holo_light);
        return divider;
	}
	
}
