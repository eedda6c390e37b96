/*
 * A dialog lets the user pick an activity name and reports it through an
 * OnActivitySelectedListener. Each time it starts, it asks the data controller for popular
 * activities (passing 10) and shows them in a simple list. If there are none, or the user presses
 * the show-all button, it swaps to a sticky-header list of Discipline.ALL with a search box that
 * filters the list as the user types. Tapping a row in either list hides the keyboard, notifies
 * the listener and dismisses the dialog.
 */
package com.pelnenix.android.fragments;

import android.app.Service;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.library.adapters.ChooseActivityAdapter;
import com.pelnenix.android.library.adapters.SimpleChooseActivityAdapter;
import com.pelnenix.android.library.data.Discipline;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChooseActivityFragment extends PelnenixBaseDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    /**
     * Created only in initAllActivities, so it stays null while the popular list is shown; the
     * search watcher is registered in that same method, so onTextChanged never runs before this is
     * set.
     */
    private ChooseActivityAdapter mAdapter;
    private StickyListHeadersListView mAllActivitiesList;
    /**
     * Optional; when it is null a tap still dismisses the dialog but reports nothing.
     */
    private OnActivitySelectedListener listener;

    public ChooseActivityFragment() {
    }

    public void setListener(OnActivitySelectedListener listener){
        this.listener = listener;
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog sets its content view, which
        // happens after onCreateView returns, so it is done here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.choose_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ListView) getView().findViewById(R.id.chooseActivitySimpleList)).setOnItemClickListener(this);
        ((StickyListHeadersListView) getView().findViewById(R.id.chooseActivityStickyList)).setOnItemClickListener(this);
        getView().findViewById(R.id.chooseActivityShowAllButton).setOnClickListener(this);

        LogUtils.onEvent(getActivity(), "Choose Discipline");
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so a dialog brought back to the front rebuilds the popular
        // list even if the user had switched to the full list.
        List<String> popularActivities = ((App) getActivity().getApplication()).getDataController().loadPopularActivities(10);
        // An empty popular list falls through to the full list, so the user is never shown an
        // empty view.
        if (popularActivities.size() != 0) {
            getView().findViewById(R.id.chooseActivityAllLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.chooseActivityPopularLayout).setVisibility(View.VISIBLE);

            ListView list = (ListView) getView().findViewById(R.id.chooseActivitySimpleList);
            SimpleChooseActivityAdapter adapter = new SimpleChooseActivityAdapter(getActivity(), popularActivities);
            list.setAdapter(adapter);
        } else {
            initAllActivities();
        }
    }

    private void initAllActivities() {
        // The two layouts share the dialog; exactly one is made visible at a time.
        getView().findViewById(R.id.chooseActivityAllLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.chooseActivityPopularLayout).setVisibility(View.GONE);
        ((EditText) getView().findViewById(R.id.chooseActivitySearch)).addTextChangedListener(this);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the keyboard is only requested when the manager
        // exists.
        if (imm != null) {
            imm.showSoftInput(getView().findViewById(R.id.chooseActivitySearch), 0);
        }

        // The full list is filled from Discipline.ALL, and the search text filters it through this
        // adapter.
        mAdapter = new ChooseActivityAdapter(getActivity(), Discipline.ALL);
        mAllActivitiesList = (StickyListHeadersListView) getView().findViewById(R.id.chooseActivityStickyList);
        mAllActivitiesList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Utils.hideKeyboard(getActivity(), (EditText) getView().findViewById(R.id.chooseActivitySearch));

        String activity;
        if (parent.getAdapter() instanceof ChooseActivityAdapter) {
            // For the full list, the row id rather than the position is passed to mAdapter.getItem
            // to get the activity name.
            activity = mAdapter.getItem((int) id);
        } else {
            // The popular list's rows are the plain activity strings themselves.
            activity = (String) parent.getItemAtPosition(position);
        }

        if (listener != null)
            listener.onActivitySelected(activity);

        getDialog().dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The show-all button swaps the popular list for the searchable full list.
            case R.id.chooseActivityShowAllButton:
                initAllActivities();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Android's Filter does its work asynchronously, and moving the selection to row 0 puts
        // the list back at its top after each keystroke.
        mAdapter.getFilter().filter(s);
        mAllActivitiesList.setSelection(0);
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
