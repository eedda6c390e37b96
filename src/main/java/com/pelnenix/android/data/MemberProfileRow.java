/*
 * Describes one row of a member profile list: a label, its content, a tag string, and flags for
 * clickable, editable and radio display. The constructors differ only in which flags they take.
 * Flags left out keep Java's false default, except editable, which the two shortest constructors
 * set to true.
 */
package com.pelnenix.android.data;

public class MemberProfileRow {

    private String label;
    private String content;
    private String tag;
    private boolean clickable;
    private boolean editable;
    private boolean hasRadio;

    /**
     * Editable defaults to true here, while clickable and hasRadio stay false.
     */
    public MemberProfileRow(String label, String content, String tag) {
        this.label = label;
        this.content = content;
        this.tag = tag;
        editable = true;
    }

    /**
     * Also defaults editable to true; hasRadio stays false.
     */
    public MemberProfileRow(String label, String content, String tag, boolean clickable) {
        this.label = label;
        this.content = content;
        this.tag = tag;
        this.clickable = clickable;
        editable = true;
    }

    /**
     * hasRadio stays false; use the six-argument form or setHasRadio to turn it on.
     */
    public MemberProfileRow(String label, String content, String tag, boolean clickable, boolean editable) {
        this.label = label;
        this.content = content;
        this.tag = tag;
        this.clickable = clickable;
        this.editable = editable;
    }

    public MemberProfileRow(String label, String content, String tag, boolean clickable, boolean editable, boolean hasRadio) {
        this.label = label;
        this.content = content;
        this.tag = tag;
        this.clickable = clickable;
        this.editable = editable;
        this.hasRadio = hasRadio;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean hasRadio() {
        return hasRadio;
    }

    public void setHasRadio(boolean hasRadio) {
        this.hasRadio = hasRadio;
    }
}
