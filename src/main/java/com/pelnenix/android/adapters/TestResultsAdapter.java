/*
 * Drives an expandable list of test results. Each group key maps to a list of TestResult and to a
 * display label. Groups follow the key order captured when the adapter is built, and each group
 * row carries an add button tagged with its key. A click parses that key as "kind:id" and opens
 * TestResultSummaryActivity with the id as a long extra. A child row shows a result's date, in
 * blue when it is today, plus one nested row per test that summarizes each attempt field by field.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.TestResultSummaryActivity;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestAttempt;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class TestResultsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private Map<String, List<TestResult>> results;
    /**
     * Group positions index into this snapshot of the map's key set, so group order follows the
     * map's iteration order at construction time.
     */
    private List<String> keys;
    private Map<String, String> labels;
    private LayoutInflater inflater;
    private Context mContext;

    /**
     * Date text colours: blue for results dated today, grey for all others.
     */
    private int blue, grey;

    /**
     * At most one decimal, with no trailing zero: 12.0 formats as "12" and 12.34 as "12.3".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    public TestResultsAdapter(Context context, Map<String, List<TestResult>> results, Map<String, String> labels) {
        this.mContext = context;
        this.results = results;
        this.labels = labels;
        this.keys = new ArrayList<>(results.keySet());
        this.inflater = LayoutInflater.from(context);

        this.blue = context.getResources().getColor(R.color.holo_blue_dark);
        this.grey = context.getResources().getColor(R.color.grey_shade_5);
    }

    @Override
    public int getGroupCount() {
        return results.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Expects every captured key to still map to a list in results.
        return results.get(keys.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the label mapped to the key, and getGroupView shows it as header
        // text.
        return labels.get(keys.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return results.get(keys.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.test_results_list_group_row, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.testResultsListGroupRowLabel);
            holder.add = convertView.findViewById(R.id.testResultsListGroupRowAddButton);
            // The listener is attached once, when the row is inflated; the key tag is refreshed on
            // every bind instead.
            holder.add.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.label.setText((String) getGroup(groupPosition));
        // Set on every bind because a recycled row can move to another group; handleAddClick reads
        // this key.
        holder.add.setTag(keys.get(groupPosition));
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.testResultsListGroupRowAddButton:
                handleAddClick(v);
                break;
        }
    }

    private void handleAddClick(View view) {
        String tag = (String) view.getTag();
        // The key must have the form "kind:id". For example, "test:42" opens the summary with
        // testApiId 42L and "battery:7" with testBatteryApiId 7L. Any other form, or another kind,
        // starts nothing. The number goes through Utils.parseInt with 0 as its fallback argument.
        String[] parts = tag.split(":");
        if (parts.length == 2) {
            if ("test".equals(parts[0])) {
                Intent intent = new Intent(mContext, TestResultSummaryActivity.class);
                intent.putExtra("testApiId", (long) Utils.parseInt(parts[1], 0));
                mContext.startActivity(intent);
            } else if ("battery".equals(parts[0])) {
                Intent intent = new Intent(mContext, TestResultSummaryActivity.class);
                intent.putExtra("testBatteryApiId", (long) Utils.parseInt(parts[1], 0));
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.test_results_list_child_row, parent, false);
            holder.month = (TextView) convertView.findViewById(R.id.testResultsListRowMonth);
            holder.day = (TextView) convertView.findViewById(R.id.testResultsListRowDayOfMonth);
            holder.year = (TextView) convertView.findViewById(R.id.testResultsListRowYear);
            holder.tests = (LinearLayout) convertView.findViewById(R.id.testResultsListRowTestsContainer);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        TestResult result = (TestResult) getChild(groupPosition, childPosition);
        DateTime dateTime = new DateTime(result.getDate());
        String day = dateTime.toString("dd");
        String month = Utils.getEngDateString("MMM", dateTime, false, true);
        String year = dateTime.toString("yyyy");

        holder.day.setText(day);
        holder.month.setText(month);
        holder.year.setText(year);

        // Compares calendar days as yyyy-MM-dd strings, so a result at any time on today's date is
        // highlighted.
        if (dateTime.toString("yyyy-MM-dd").equals(DateTime.now().toString("yyyy-MM-dd"))) {
            holder.day.setTextColor(blue);
            holder.month.setTextColor(blue);
            holder.year.setTextColor(blue);
        } else {
            holder.day.setTextColor(grey);
            holder.month.setTextColor(grey);
            holder.year.setTextColor(grey);
        }

        // A recycled row still holds the previous result's test rows, so they are cleared before
        // the new ones are added.
        holder.tests.removeAllViews();

        // A single test takes precedence; the list of tests is used only when no single test is
        // set.
        if (result.getTest() != null) {
            holder.tests.addView(getTestView(holder.tests, inflater, result.getTest()));
        } else if (result.getTests() != null) {
            for (Test test : result.getTests()) {
                holder.tests.addView(getTestView(holder.tests, inflater, test));
            }
        }

        return convertView;
    }

    /**
     * Inflates one test row, then builds its text with one line per attempt. Each line starts with
     * "#n" and a tab, then lists "Label: value" pairs separated by two spaces.
     */
    private View getTestView(LinearLayout container, LayoutInflater inflater, Test test) {
        View row = inflater.inflate(R.layout.test_results_list_child_test_row, container, false);

        if (test.getName() != null) {
            ((TextView) row.findViewById(R.id.testResultsListTestRowName)).setText(test.getName());
        }

        if (test.getAttempts() != null) {

            int nAttempt = 0;
            StringBuilder sb = new StringBuilder();
            for (TestAttempt attempt : test.getAttempts()) {
                nAttempt++;
                sb.append("#").append(nAttempt).append("\t");

                // Field names come from the test's comma-separated field list; the comment,
                // weather and equipment fields are skipped just below.
                String[] fields = test.getFields().split(",");
                for (String field : fields) {
                    if (field.contains("comment") || field.contains("weather") || field.contains("equipment")) {
                        continue;
                    }

                    boolean hasField = false;

                    // Fields whose names contain "duration" or "min" are read as duration strings;
                    // every other field is read as a number.
                    if (field.contains("duration") || field.contains("min")) {

                        String d = attempt.getDurationValue(field, true);
                        // The label is taken from the field's position in TestAttempt.FIELDS; a
                        // field missing from that list (index -1) is left out.
                        int index = TestAttempt.FIELDS.indexOf(field);
                        if (d != null && index != -1) {
                            sb.append(TestAttempt.LABELS[index]);
                            sb.append(": ");
                            StringBuilder copy = new StringBuilder(d);
                            // Turns the last colon into a dot, so "1:05:30" becomes "1:05.30".
                            copy.replace(d.lastIndexOf(":"), d.lastIndexOf(":") + 1, ".");
                            d = copy.toString();
                            sb.append(d);

                            hasField = true;
                        }

                    } else {

                        Double value = attempt.getFieldValue(field);
                        int i = TestAttempt.FIELDS.indexOf(field);

                        if (value != null && i != -1) {
                            sb.append(TestAttempt.LABELS[i]);
                            sb.append(": ");
                            // The value is followed by a space and then by either the unit or the
                            // test's formula.
                            sb.append(df.format(value)).append(" ");
                            boolean appendUnit = true;
                            // A formula field shows the test's formula in place of the unit when
                            // the test has one; otherwise the unit from TestAttempt.UNITS is used.
                            if (field.contains("formula")) {
                                if (test.getFormula() != null) {
                                    sb.append(test.getFormula());
                                    appendUnit = false;
                                }
                            }
                            if (appendUnit) {
                                sb.append(TestAttempt.UNITS[i]);
                            }
                            hasField = true;
                        }
                    }

                    if (hasField) {
                        sb.append("  ");
                    }
                }
                // A newline goes between attempts but not after the last one; two attempts give
                // "#1\t...\n#2\t...".
                if (nAttempt != test.getAttempts().size()) {
                    sb.append("\n");
                }
            }

            ((TextView) row.findViewById(R.id.testResultsListTestRowFields)).setText(sb.toString());
        }

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupViewHolder {
        private TextView label;
        private View add;
    }

    private class ChildViewHolder {
        private TextView day;
        private TextView month;
        private TextView year;
        private LinearLayout tests;
    }
}
