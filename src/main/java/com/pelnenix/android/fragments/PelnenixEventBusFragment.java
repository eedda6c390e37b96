/*
 * Ties event-bus registration to the view's lifetime: the fragment registers once the view exists
 * and unregisters when it is destroyed. Subclass handlers therefore get events only between those
 * two calls.
 */
package com.pelnenix.android.fragments;

import android.os.Bundle;
import android.view.View;

public abstract class PelnenixEventBusFragment extends PelnenixBaseFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bus().register(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    bus().unregister(this);
  }
}
