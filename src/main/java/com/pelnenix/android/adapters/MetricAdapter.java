/*
 * Lays out metrics as a two-column grid inside a LinearLayout and lets the user edit a metric by
 * tapping its cell. layout() rebuilds the whole grid, with one horizontal row per pair of metrics
 * and dividers between cells and rows. Each cell stores its list position as its tag, and each
 * value view stores the metric's tag. A tap opens a number picker whose reference is that
 * position, and onDialogNumberSet uses it to update the metric, find the value view by metric tag
 * and notify the listener. getValue reads values back from the displayed text, so layout() must
 * have run first.
 */
package com.pelnenix.android.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MetricAdapter implements View.OnClickListener, NumberPickerDialogFragment.NumberPickerDialogHandler {

    private Context context;
    private List<Metric> metrics;
    private LinearLayout container;
    private LayoutInflater inflater;
    /**
     * Both dimensions are read from resources in pixels and truncated to int.
     */
    private int dividerMargin;
    private int dividerWidth;
    private FragmentManager fragmentManager;
    /**
     * Only one listener is kept: the first one passed to either add method; later calls only
     * record tags.
     */
    private MetricChangeListener mListener;
    private List<String> listenerTags;

    public interface MetricChangeListener {
        public void onMetricChanged(Metric m);
    }

    public MetricAdapter(List<Metric> metrics, LinearLayout container, FragmentManager fm) {
        this.metrics = metrics;
        this.container = container;
        context = container.getContext();
        inflater = LayoutInflater.from(context);
        fragmentManager = fm;
        dividerMargin = (int) context.getResources().getDimension(R.dimen.eightDp);
        dividerWidth = (int) context.getResources().getDimension(R.dimen.divider_width);
    }

    public MetricAdapter(List<Metric> metrics, LinearLayout container) {
        this.metrics = metrics;
        this.container = container;
        context = container.getContext();
        inflater = LayoutInflater.from(context);
        dividerMargin = (int) context.getResources().getDimension(R.dimen.eightDp);
        dividerWidth = (int) context.getResources().getDimension(R.dimen.divider_width);
    }

    public void addMetricChangeListener(String tag, MetricChangeListener listener) {
        if (mListener == null) mListener = listener;
        if (listenerTags == null) listenerTags = new ArrayList<>();

        // Duplicate tags are ignored, so repeated registration keeps one entry per tag.
        if (!listenerTags.contains(tag)) listenerTags.add(tag);
    }

    public void addMetricChangeListenerAllTags(MetricChangeListener listener) {
        if (mListener == null) mListener = listener;
        if (listenerTags == null) listenerTags = new ArrayList<>();

        for (Metric metric : metrics) {
            if (!listenerTags.contains(metric.getTag())) listenerTags.add(metric.getTag());
        }
    }

    public void layout() {
        container.removeAllViews();
        LinearLayout row;

        // Rounds the count up to even so that the loop visits every pair, e.g. 5 metrics give n =
        // 6 and the pairs (0,1), (2,3) and (4,5), where index 5 has no metric.
        int n = metrics.size() % 2 == 0 ? metrics.size() : metrics.size() + 1;

        for (int cell = 0; cell < n; cell = cell + 2) {

            Metric first = metrics.get(cell);
            Metric second = null;

            // Only the last pair of an odd-sized list lacks a second metric.
            if (cell + 1 < metrics.size()) {
                second = metrics.get(cell + 1);
            }

            row = addRow(container);
            addCell(cell, row, first);
            // The vertical divider is added only between two real cells; a lone metric still gets
            // an invisible placeholder cell, so the row always has two cells.
            if (second != null) row.addView(getDividerView(true));
            addCell(cell + 1, row, second);
        }

        // addRow appends a horizontal divider after every row, so this removes the one after the
        // last row; with no metrics, nothing was added and nothing is removed.
        if (container.getChildCount() > 0) container.removeViewAt(container.getChildCount() - 1);
    }

    private LinearLayout addRow(LinearLayout container) {
        LinearLayout row = new LinearLayout(container.getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(row);
        container.addView(getDividerView(false));
        return row;
    }

    private View addCell(int position, LinearLayout row, Metric metric) {
        View cell = inflater.inflate(R.layout.metric_cell, row, false);
        TextView valueView = (TextView) cell.findViewById(R.id.metricCellValue);

        if (metric != null) {
            if (metric.getHint() != null) valueView.setHint(metric.getHint());
            // A null value, or one that parses as zero on an editable metric, is shown as a
            // placeholder: the minus string when there is no hint, otherwise empty text so that
            // the hint shows. A disabled metric whose value is zero falls through and shows its
            // value.
            if (metric.getValue() == null || (Utils.parseDouble(metric.getValue(), 0d) == 0 && !metric.isDisabled())) {
                if (metric.getHint() == null) {
                    valueView.setText(R.string.minus);
                } else {
                    valueView.setText("");
                }
            } else {
                //show value with decimal format if it exists
                double value = Utils.parseDouble(metric.getValue(), Integer.MIN_VALUE);
                // Integer.MIN_VALUE is the fallback passed to the parse; if that comes back, the
                // raw string is shown without formatting.
                DecimalFormat df = metric.getDecimalFormat();

                if (df != null && value != Integer.MIN_VALUE) valueView.setText(df.format(value));
                else valueView.setText(metric.getValue());
            }

            valueView.setTextColor(metric.getColor(context));
            // This tag is how onDialogNumberSet and getValue find the value view later, so metric
            // tags need to be unique within the container.
            valueView.setTag(metric.getTag());
        } else {
            valueView.setVisibility(View.INVISIBLE);
        }

        if (metric != null) {
            ((TextView) cell.findViewById(R.id.metricCellLabel)).setText(metric.getLabel());
            TextView unitsView = (TextView) cell.findViewById(R.id.metricCellUnits);
            unitsView.setText(metric.getUnits());
            // The units text copies the value's color list so that both always show in the same
            // color.
            unitsView.setTextColor(valueView.getTextColors());

            // Disabled cells get no listener and are made non-clickable and non-focusable, so
            // tapping them never opens the picker.
            if (!metric.isDisabled()) cell.setOnClickListener(this);
            else {
                cell.setClickable(false);
                cell.setFocusable(false);
            }

            // The list index stored here becomes the picker's reference and is read back as an
            // Integer in handleCellClick.
            cell.setTag(position);
        } else {
            // Placeholder cells hide their views with INVISIBLE rather than GONE, so they still
            // take up space.
            cell.findViewById(R.id.metricCellLabel).setVisibility(View.INVISIBLE);
            cell.findViewById(R.id.metricCellUnits).setVisibility(View.INVISIBLE);
        }

        row.addView(cell);
        return cell;
    }

    private View getDividerView(boolean vertical) {
        View divider = new View(context);
        divider.setBackgroundResource(R.drawable.list_divider_holo_light);
        android.widget.LinearLayout.LayoutParams params;

        // Vertical dividers sit between cells with top and bottom margins, and horizontal ones
        // span the row with side margins; both use dividerWidth as their thickness.
        if (vertical) {
            params = new android.widget.LinearLayout.LayoutParams(dividerWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, dividerMargin, 0, dividerMargin);
        } else {
            params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dividerWidth);
            params.setMargins(dividerMargin, 0, dividerMargin, 0);
        }

        divider.setLayoutParams(params);

        return divider;
    }

    @Override
    public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
        // reference is the list position that handleCellClick passed to the picker.
        Metric m = metrics.get(reference);
        // The value is stored as the full double, e.g. 42 is saved as "42.0" even for an integer
        // metric.
        m.setValue(String.valueOf(fullNumber));
        TextView v = (TextView) container.findViewWithTag(m.getTag());

        // Zero follows the same placeholder rule as addCell. A decimal metric uses its
        // DecimalFormat when it has one, while a non-decimal metric shows the integer part from
        // the picker.
        if (fullNumber == 0) {
            if (m.getHint() == null) {
                v.setText(R.string.minus);
            } else {
                v.setText("");
            }
        } else if (m.isDecimal()) {
            if (m.getDecimalFormat() != null) {
                v.setText(m.getDecimalFormat().format(fullNumber));
            } else {
                v.setText(String.valueOf(fullNumber));
            }
        } else {
            v.setText(String.valueOf(number));
        }

        if (mListener != null) mListener.onMetricChanged(m);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on views whose id is metricCellRoot open a picker; any other id is ignored.
        switch (v.getId()) {
            case R.id.metricCellRoot:
                handleCellClick(v);
                break;
        }
    }

    private void handleCellClick(View cell) {
        int position = (Integer) cell.getTag();
        Metric metric = metrics.get(position);

        NumberPickerBuilder npb = new NumberPickerBuilder();
        npb.setStyleResId(R.style.BetterPickerTheme);
        npb.setFragmentManager(fragmentManager);

        npb.setReference(position);
        // The bounds come from the metric, and the decimal key is shown only for decimal metrics.
        npb.setMaxNumber(BigDecimal.valueOf(metric.getMaxValue()));
        npb.setMinNumber(BigDecimal.valueOf(metric.getMinValue()));
        npb.addNumberPickerDialogHandler(this);
        npb.setPlusMinusVisibility(View.GONE);
        npb.setLabelText(metric.getUnits());
        npb.setDecimalVisibility(metric.isDecimal() ? View.VISIBLE : View.GONE);

        npb.show();
    }

    public int getValueInt(String tag) {
        // Passes 0 as the fallback, which is used when getValue returns null.
        return Utils.parseInt(getValue(tag), 0);
    }

    public double getValueDouble(String tag) {
        return Utils.parseDouble(getValue(tag), 0d);
    }

    public String getValue(String tag) {
        TextView v = (TextView) container.findViewWithTag(tag);
        String value = null;

        if (v != null) {
            // The text is returned only when the parse gives a non-null result, with any commas
            // replaced by dots; otherwise the result is null, and it is also null when no view has
            // the tag.
            Double parsed = Utils.parseDouble(v.getText().toString(), null);
            if (parsed != null) value = v.getText().toString().replaceAll(",", ".");
        }

        return value;
    }
}
