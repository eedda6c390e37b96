/*
 * Base for the app's fragments. It provides isAlive for the lifetime of the view, typed access to
 * the App object and the default EventBus.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.android.App;

import de.greenrobot.event.EventBus;

public class PelnenixBaseFragment extends Fragment {
  /**
   * This field is static, so a subclass that logs with TAG gets this base class's name unless it
   * declares its own.
   */
  public static final String TAG = PelnenixBaseFragment.class.getSimpleName();
  public boolean isAlive;
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    isAlive = true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    isAlive = false;
  }
  
  public App getApp() {
    return getApp(getActivity());
  }
  
  public App getApp(Activity activity) {
    // The cast holds only if the application class is App.
    return (App) activity.getApplication();
  }
  
  public EventBus bus() {
    return EventBus.getDefault();
  }
}
