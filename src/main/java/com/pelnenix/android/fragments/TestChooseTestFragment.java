/*
 * Dialog that lists tests and test batteries under sticky headers, filters them by a search box
 * and reports the chosen item's API id to the host activity. On view creation and on
 * pull-to-refresh, a background task downloads fresh test bundles when the network is up and the
 * stored timestamp is older than the requested interval. It then reads both lists from local
 * storage. The host activity must implement both the cancel and the selection callbacks; onAttach
 * enforces this. The adapter is rebuilt on each load, and search text is applied only once an
 * adapter exists.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.TestChooseTestAdapter;
import com.pelnenix.android.data.APIHelper;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestBattery;
import com.pelnenix.android.interfaces.OnTestSelectedListener;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TestChooseTestFragment extends PelnenixBaseDialogFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, TextWatcher {

  private static final String TAG = TestChooseTestFragment.class.getSimpleName();
  private DialogInterface.OnCancelListener mCancelListener;
  private TestChooseTestAdapter mAdapter;
  private SwipeRefreshLayout mPullToRefreshLayout;
  private OnTestSelectedListener mListener;

  public static Fragment newInstance(Bundle bundle) {
    Fragment f = new TestChooseTestFragment();
    f.setArguments(bundle);
    return f;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Forwards the cancel to the host activity, which was captured in onAttach.
    mCancelListener.onCancel(dialog);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Attaching to an activity that lacks either interface fails here, with a message naming
      // both required interfaces.
      mCancelListener = (DialogInterface.OnCancelListener) activity;
      mListener = (OnTestSelectedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + DialogInterface.OnCancelListener.class.getSimpleName() + " and " + OnTestSelectedListener.class.getSimpleName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Hides the dialog's title bar; the base class style also asks for no title.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    return inflater.inflate(R.layout.test_choose_test_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews();
    // The first load accepts data up to the long interval old, so opening the dialog often needs
    // no download.
    new LoadTestsTask(getActivity()).execute(Constants.UPDATE_LONG);
  }

  private void initViews() {
    StickyListHeadersListView listView = (StickyListHeadersListView) getView().findViewById(R.id.testChooseTestList);
    listView.setOnItemClickListener(this);

    TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
    // Makes links in the empty-state text clickable; a tap elsewhere on that text retries through
    // onRefresh.
    emptyView.setMovementMethod(LinkMovementMethod.getInstance());
    listView.setEmptyView(emptyView);
    emptyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onRefresh();
      }
    });

    mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
    mPullToRefreshLayout.setOnRefreshListener(this);

    ((EditText)getView().findViewById(R.id.testChooseTestSearch)).addTextChangedListener(this);
  }

  private void initList(List<Test> tests, List<TestBattery> batteries) {
    StickyListHeadersListView listView = (StickyListHeadersListView) getView().findViewById(R.id.testChooseTestList);
    // A fresh adapter shows the full list, so any earlier search text is not applied until the
    // user types again.
    mAdapter = new TestChooseTestAdapter(getActivity(), tests, batteries);
    listView.setAdapter(mAdapter);
  }

  private void showProgress() {
    mPullToRefreshLayout.setRefreshing(true);
    getView().findViewById(R.id.testChooseTestList).setVisibility(View.INVISIBLE);
    getView().findViewById(R.id.emptyView).setVisibility(View.INVISIBLE);
  }

  private void hideProgress() {
    mPullToRefreshLayout.setRefreshing(false);
    getView().findViewById(R.id.testChooseTestList).setVisibility(View.VISIBLE);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    try {
      // Each item is either a Test or a TestBattery; a failed cast to Test means the item is a
      // battery, so the catch branch handles battery picks.
      Test test = (Test) parent.getItemAtPosition(position);
      mListener.onTestSelected(test.getApiId());
    } catch (ClassCastException e) {
      TestBattery testBattery = (TestBattery) parent.getItemAtPosition(position);
      mListener.onTestBatterySelected(testBattery.getApiId());
    }
    // Runs after either callback, so the dialog closes once an item is chosen.
    getDialog().dismiss();
  }

  @Override
  public void onRefresh() {
    if (NetworkUtils.isNetworkAvailable(getActivity())) {
      // Forces a download whatever the stored timestamp says.
      new LoadTestsTask(getActivity()).execute(Constants.UPDATE_FORCE);
    } else {
      NetworkUtils.showNoNetworkConnectionDialog(getActivity());
      // Without a network, the spinner that the swipe started is stopped at once.
      mPullToRefreshLayout.setRefreshing(false);
    }
    LogUtils.onEvent(getActivity(), "My Tests Pull To Refresh");
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // The adapter exists only once the tests have been loaded
    if (mAdapter != null) {
      // Filtering goes through the adapter's Filter, which runs asynchronously and updates the
      // list when done.
      mAdapter.getFilter().filter(s);
    }
  }

  /**
   * Takes the update interval as its only parameter and returns both lists bundled in an
   * APIHelper.
   */
  private class LoadTestsTask extends AsyncTask<Integer, Void, APIHelper> {

    private Context context;
    private App spl;

    public LoadTestsTask(Context context) {
      this.context = context;
      spl = (App) context.getApplicationContext();
    }

    @Override
    protected APIHelper doInBackground(Integer... params) {
      // Only the first parameter is read, so execute must pass one interval.
      int updateInterval = params[0];
      int user = PrefUtils.getUserId(context);
      String agreement = PrefUtils.getAgreement(context);
      LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.TEST_BUNDLE);
      if (NetworkUtils.isNetworkAvailable(context) && lastUpdate.shouldUpdate(updateInterval)) {
        // Progress is published only when a download is about to run, so the loading state shows
        // only for network loads.
        publishProgress();
        SyncUtils.downloadTestBundles(context, user, agreement);
      }
      // Reached on every path, so stored data is shown even when no download ran.
      APIHelper apiHelper = new APIHelper();
      apiHelper.tests = spl.getDataController().loadAllTests();
      apiHelper.batteries = spl.getDataController().loadAllTestBatteries(true);
      return apiHelper;
    }

    @Override
    protected void onPostExecute(APIHelper apiHelper) {
      super.onPostExecute(apiHelper);
      if (apiHelper != null && isAlive) {
        initList(apiHelper.tests, apiHelper.batteries);
        hideProgress();
      }
      // Stops the refresh spinner in every case, including when no download ran.
      mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
      // Skipped if the view was destroyed, since showProgress reads views through getView.
      if (isAlive) {
        showProgress();
        mPullToRefreshLayout.setRefreshing(true);
      }
    }
  }
}
