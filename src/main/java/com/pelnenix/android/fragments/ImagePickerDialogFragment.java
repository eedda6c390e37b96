/*
 * A dialog offers two ways to choose an image, taking a new photo or picking one from the gallery.
 * Each button tells the optional listener which one was chosen and then dismisses the dialog.
 */
package com.pelnenix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.android.R;

public class ImagePickerDialogFragment extends PelnenixBaseDialogFragment {

    /**
     * Optional; when it is null the buttons only close the dialog.
     */
    private OnImageChooserSelectedListener mListener;

    public static ImagePickerDialogFragment newInstance() {
        return new ImagePickerDialogFragment();
    }

    /**
     * The two callbacks match the two buttons, and each tap triggers exactly one of them.
     */
    public interface OnImageChooserSelectedListener {
        void onImageChooserTakePicture();
        void onImageChooserFromGallery();
    }

    public void setOnImageChooserSelectedListener(OnImageChooserSelectedListener listener) {
        mListener = listener;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_chooser_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.imageChooserPickerTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onImageChooserTakePicture();
                }
                // The dialog closes after the callback whether or not a listener is set.
                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.imageChooserPickerFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onImageChooserFromGallery();
                }
                getDialog().dismiss();
            }
        });

    }
}
