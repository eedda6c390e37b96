/*
 * A title-less dialog lists fields, each with a label and its units, and lets the user pick one.
 * The caller has to set it up before it is shown. It passes parallel label and unit lists, an
 * index to pre-check, a listener, and a callback id. When a row is tapped, the dialog forwards the
 * position to the caller's listener with the callback id in place of the row id, then dismisses
 * itself.
 */
package com.pelnenix.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.android.R;

import java.util.ArrayList;
import java.util.List;

public class FieldSelectionFragment extends PelnenixBaseDialogFragment implements AdapterView.OnItemClickListener {

    private AdapterView.OnItemClickListener mListener;
    /**
     * It defaults to 0, so the first row is checked unless the caller sets another index.
     */
    private int mSelectedIndex;
    /**
     * It is handed to the listener in place of the row id, so one listener can tell which dialog
     * reported a choice.
     */
    private long mCallbackId;
    /**
     * Built by setLabelsUnits, which must be called before the view is created, because
     * onViewCreated gives this list to the adapter.
     */
    private List<Field> mFields;

    public FieldSelectionFragment() {}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.field_selection_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView list = (ListView) getView().findViewById(R.id.fieldSelectionList);
        list.setOnItemClickListener(this);
        FieldSelectionAdapter adapter = new FieldSelectionAdapter(getActivity(), mFields);
        list.setAdapter(adapter);
        // Single-choice mode lets setItemChecked highlight exactly one row.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An index past the end of the list is ignored, so no row is checked.
        if (mSelectedIndex < adapter.getCount()) {
            // Only indexes above 10 scroll the list, so for example index 5 is checked without
            // scrolling, while index 15 is scrolled to the top and then checked.
            if (mSelectedIndex > 10) {
                list.setSelection(mSelectedIndex);
            }
            list.setItemChecked(mSelectedIndex, true);
        }
    }

    public void setSelectedIndex(int index) {
        this.mSelectedIndex = index;
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }

    public void setCallbackId(long id) {
        this.mCallbackId = id;
    }

    /**
     * The two lists are read in parallel by position, so units needs at least as many entries as
     * labels; each call replaces the previous fields.
     */
    public void setLabelsUnits(List<String> labels, List<String> units) {
        this.mFields = new ArrayList<Field>();
        for (int position = 0; position < labels.size(); position++) {
            mFields.add(new Field(labels.get(position), units.get(position)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The caller gets the tapped position and mCallbackId; the listener has to be set before a
        // row can be tapped.
        mListener.onItemClick(parent, view, position, mCallbackId);
        getDialog().dismiss();
    }

    @SuppressLint("NewApi")
    private class FieldSelectionAdapter extends ArrayAdapter<Field> {
        private LayoutInflater inflater;

        public FieldSelectionAdapter(Context context, List<Field> fields) {
            super(context, R.layout.field_selection_row, fields);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.field_selection_row, parent, false);
                holder.label = (TextView) convertView.findViewById(R.id.fieldSelectionRowLabel);
                holder.units = (TextView) convertView.findViewById(R.id.fieldSelectionRowUnits);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Field field = getItem(position);
            holder.label.setText(field.label);
            holder.units.setText(field.units);

            return convertView;
        }

        private class ViewHolder {
            private TextView label;
            private TextView units;
        }
    }

    /**
     * A single row's data: a label and its units text, shown side by side by the adapter.
     */
    private class Field {
        public String label;
        public String units;
        public Field(String label, String units) {
            this.label = label;
            this.units = units;
        }
    }
}
