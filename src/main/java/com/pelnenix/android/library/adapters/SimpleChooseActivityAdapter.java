package com.pelnenix.android.library.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain list of activity names (the popular ones), one text row each.
 */
public class SimpleChooseActivityAdapter extends ArrayAdapter<String> {

    public SimpleChooseActivityAdapter(Context context, List<String> activities) {
        super(context, android.R.layout.simple_list_item_1, activities);
    }
}
