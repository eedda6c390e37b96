/*
 * Carries one displayable measurement: a label, a value kept as a string, units, an optional hint
 * and colour, bounds, a number format, and decimal and disabled flags. Constructors set the core
 * fields and turn numeric values into strings. The fluent methods max, min, df, setHint and
 * disable return the same object, so extra settings can be chained after construction.
 */
package com.pelnenix.android.data;

import android.content.Context;

import com.pelnenix.android.R;

import java.text.DecimalFormat;

public class Metric {

    private String tag;
    private String label;
    private String value;
    private String units;
    private String hint;
    /**
     * -1 marks that no colour was chosen; getColor then falls back to a resource colour.
     */
    private int color = -1;
    /**
     * The bounds default to the full int range, which leaves the value unbounded until max or min
     * narrows it.
     */
    private int maxValue = Integer.MAX_VALUE;
    private int minValue = Integer.MIN_VALUE;
    private DecimalFormat decimalFormat;

    private boolean isDecimal;
    private boolean disabled;

    public Metric(String tag, String label, String units, boolean isDecimal) {
        this.tag = tag;
        this.label = label;
        this.units = units;
        this.isDecimal = isDecimal;
    }

    /**
     * String.valueOf keeps the Number's own text, so Integer 72 becomes "72" and Double 72.5
     * becomes "72.5". A null value stays null rather than becoming "null".
     */
    public Metric(String tag, Number value, String label, String units, boolean isDecimal) {
        this.tag = tag;
        this.label = label;
        this.value = value == null? null : String.valueOf(value);
        this.units = units;
        this.isDecimal = isDecimal;
    }

    public Metric(String tag, String value, String label, String units, int color, boolean isDecimal) {
        this.tag = tag;
        this.value = value;
        this.label = label;
        this.units = units;
        this.color = color;
        this.isDecimal = isDecimal;
    }

    /**
     * Constructors without a tag parameter leave tag null.
     */
    public Metric(Number value, String label, String units, int color, boolean isDecimal) {
        this.label = label;
        this.value = value == null? null : String.valueOf(value);
        this.units = units;
        this.color = color;
        this.isDecimal = isDecimal;
    }

    public Metric(String tag, Number value, String label, String units, int color, boolean isDecimal) {
        this.tag = tag;
        this.value = value == null? null : String.valueOf(value);
        this.label = label;
        this.units = units;
        this.color = color;
        this.isDecimal = isDecimal;
    }

    public Metric(String value, String label, String units, int color, boolean isDecimal) {
        this.label = label;
        this.value = value;
        this.units = units;
        this.color = color;
        this.isDecimal = isDecimal;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Any stored colour equal to -1 is treated as unset and replaced by grey_shade_5 from the
     * given context's resources, so the Context is used only in that case.
     */
    public int getColor(Context context) {
        if(color == -1) {
            return context.getResources().getColor(R.color.grey_shade_5);
        }
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDecimal() {
        return isDecimal;
    }

    public void setDecimal(boolean isDecimal) {
        this.isDecimal = isDecimal;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * Returns this so calls chain, e.g. new Metric(...).min(0).max(300).
     */
    public Metric max(int maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public int getMinValue() {
        return minValue;
    }

    public Metric min(int minValue) {
        this.minValue = minValue;
        return this;
    }

    public DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    public Metric df(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
        return this;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Unlike the other setters, this returns the Metric, so it can sit in a fluent chain.
     */
    public Metric setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Fluent counterpart of setDisabled(true).
     */
    public Metric disable() {
        this.disabled = true;
        return this;
    }
}
