/*
 * Shows tests followed by test batteries in a list with sticky section headers, and narrows them
 * with a case-insensitive text query. The constructor puts every test before every battery in the
 * shown list and keeps a separate snapshot of that order. Filtering always searches the snapshot.
 * Its result replaces the shown list with a copy, and the list is then notified. Header ids split
 * rows into a tests section (0) and a batteries section (1). Filtering keeps the original order,
 * so each kind stays in one contiguous run under its header.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestBattery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TestChooseTestAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The list actually shown; every position passed to getItem, getView and the header methods
     * indexes into this list, which each filter result replaces.
     */
    private List<Object> objects;

    /**
     * Unfiltered snapshot built once; each filter pass searches it, so clearing the query brings
     * back every item.
     */
    private List<Object> originalTests;

    private LayoutInflater inflater;
    private Context context;

    private Filter filter;

    public TestChooseTestAdapter(Context context, List<Test> tests, List<TestBattery> testBatteries) {
        this.objects = new ArrayList<>();
        this.objects.addAll(tests);
        this.objects.addAll(testBatteries);
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        // A separate list, so the snapshot is unaffected when the shown list is replaced.
        this.originalTests = new ArrayList<>(objects);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Reports on the unfiltered snapshot: a query that matches nothing gives getCount 0 while
        // isEmpty stays false.
        return originalTests.size() == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChildHolder holder;
        // Inflate once and cache the three TextViews in a holder on the view's tag; recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.test_fragment_child_row, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.testFragmentRowName);
            holder.activity = (TextView) convertView.findViewById(R.id.testFragmentRowActivity);
            holder.coach = (TextView) convertView.findViewById(R.id.testFragmentRowCoach);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // The middle column holds the upper-cased activity for a test, and the number of contained
        // tests for a battery (a battery with 3 tests shows "3").
        if (getItem(position) instanceof Test) {
            Test test = (Test) getItem(position);
            holder.name.setText(test.getName());
            holder.activity.setText(test.getActivity().toUpperCase());
            // A null or empty coach name is shown as "You".
            if (test.getCoachName() != null && test.getCoachName().length() > 0) {
                holder.coach.setText(test.getCoachName());
            } else {
                holder.coach.setText("You");
            }
        } else if (getItem(position) instanceof TestBattery) {
            TestBattery battery = (TestBattery) getItem(position);
            holder.name.setText(battery.getName());
            holder.activity.setText(String.valueOf(battery.getTests().size()));
            if (battery.getCoachName() != null && battery.getCoachName().length() > 0) {
                holder.coach.setText(battery.getCoachName());
            } else {
                holder.coach.setText("You");
            }
        }

        return convertView;
    }

    public Filter getFilter() {
        // Created lazily, and the same filter instance is returned on later calls.
        if (filter == null) {
            filter = new TestFilter();
        }
        return filter;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A fresh header view is inflated on each call; convertView is not reused.
        View view = inflater.inflate(R.layout.test_fragment_group_row, parent, false);
        TextView name = (TextView) view.findViewById(R.id.testFragmentGroupRowNameLabel);
        TextView activity = (TextView) view.findViewById(R.id.testFragmentGroupRowActivityLabel);

        if (getItem(position) instanceof Test) {
            name.setText("TEST");
            activity.setText("ACTIVITY");
        } else if (getItem(position) instanceof TestBattery) {
            name.setText("BATTERY");
            activity.setText("# ACTIVITIES");
        }

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Anything that is not a Test is put under header 1; for shown items [test, test, battery]
        // the ids are 0, 0, 1, giving one header above the first test and one above the battery.
        return getItem(position) instanceof Test ? 0 : 1;
    }

    private class ChildHolder {
        private TextView name;
        private TextView activity;
        private TextView coach;
    }

    private class TestFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lower-cased with the English locale, the same way as every field it is
            // compared with, so matching ignores case.
            constraint = constraint == null ? null : constraint.toString().toLowerCase(Locale.ENGLISH);
            FilterResults result = new FilterResults();
            // A null or empty query returns the whole snapshot.
            if (constraint != null && constraint.toString().length() > 0) {
                List<Object> filteredItems = new ArrayList<Object>();

                for (Object originalTest : originalTests) {
                    if (originalTest instanceof Test) {
                        Test test = (Test) originalTest;
                        // A test matches on name, activity or coach name; a battery matches only
                        // on name or coach name. For example, the query "run" matches a test whose
                        // activity is "Running".
                        if (test.getName().toLowerCase(Locale.ENGLISH).contains(constraint)
                                || test.getActivity().toLowerCase(Locale.ENGLISH).contains(constraint)
                                || (test.getCoachName() != null && test.getCoachName().toLowerCase(Locale.ENGLISH).contains(constraint))) {
                            filteredItems.add(test);
                        }
                    } else if (originalTest instanceof TestBattery) {
                        TestBattery battery = (TestBattery) originalTest;
                        if (battery.getName().toLowerCase(Locale.ENGLISH).contains(constraint)
                                || (battery.getCoachName() != null && battery.getCoachName().toLowerCase(Locale.ENGLISH).contains(constraint))) {
                            filteredItems.add(battery);
                        }
                    }
                }

                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                // Hands back the snapshot list itself; publishResults copies it, so the shown list
                // never shares the snapshot's storage.
                result.values = originalTests;
                result.count = originalTests.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread after performFiltering, so swapping the list and
            // notifying here is done on the thread that draws the list.
            List<Object> filteredItems = (List<Object>) results.values;
            objects = new ArrayList<Object>(filteredItems);
            notifyDataSetChanged();

        }
    }
}
