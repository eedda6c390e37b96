/*
 * Common base for the app's dialogs. It sets a themed no-title style, tracks in isAlive whether
 * the view exists, lets subclasses size the window through getSize, and shows itself tagged with
 * its class name.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.android.App;
import com.pelnenix.android.R;

public class PelnenixBaseDialogFragment extends DialogFragment {
  /**
   * True from onViewCreated until onDestroyView; background tasks check it before touching views.
   */
  public boolean isAlive;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Pelnenix_Theme_Dialog);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    isAlive = true;
  }
  
  /**
   * The default null keeps the dialog's own size; params returned by an override are applied to
   * the dialog window in onStart.
   */
  protected ViewGroup.LayoutParams getSize() {
    return null;
  }

  @Override
  public void onStart() {
    super.onStart();
    ViewGroup.LayoutParams params = getSize();
    if (params != null) {
      getDialog().getWindow().setLayout(params.width, params.height);
    }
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
    return (App) activity.getApplication();
  }
  
  public void show(FragmentManager fm) {
    // Uses the simple class name as the fragment tag, so each dialog class always gets the same
    // tag.
    super.show(fm, getClass().getSimpleName());
  }
}
