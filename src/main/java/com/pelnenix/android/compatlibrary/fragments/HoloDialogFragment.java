/*
 * Base dialog fragment that creates a plain Dialog in the AppCompat light dialog style and records
 * whether its view currently exists.
 */
package com.pelnenix.android.compatlibrary.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.pelnenix.android.compatlibrary.sportlyzercompatlibrary.R;

public class HoloDialogFragment extends DialogFragment {

    /**
     * True from onViewCreated until onDestroyView; a subclass that overrides onViewCreated must
     * call super, as CalendarFragment does.
     */
    public boolean isAlive;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAlive = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isAlive = true;
    }

}
