/*
 * Lets an activity get a picture from the camera or the gallery through the image chooser library,
 * shrink it to fit an ImageView, and pass both the bitmap and its Base64 text to a listener.
 * takePicture or chooseFromGallery starts the chooser, the host forwards onActivityResult, and the
 * library then calls onImageChosen or onError. The chooser type and the path returned by choose
 * are kept in fields, saved by onSaveInstanceState and restored by onActivityCreated, so that a
 * rebuilt manager can still finish a pending choice.
 */
package com.pelnenix.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.pelnenix.android.R;
import com.pelnenix.android.library.utils.Logger;

import java.io.IOException;

public class ImagePicker implements ImageChooserListener {
  private static final String TAG = ImagePicker.class.getSimpleName();
  private Activity mActivity;
  private ImageChooserManager mImageChooserManager;
  private OnImageSelectedListener mListener;
  private int mImageChooserType;
  private String mImageFilePath;

  private int mTargetWidth;
  private int mTargetHeight;
  private ImageView mTarget;

  public ImagePicker(ImageView target, int targetWidth, int targetHeight, final Activity activity, OnImageSelectedListener listener) {
    mTarget = target;
    mActivity = activity;
    mListener = listener;
    mTargetWidth = targetWidth;
    mTargetHeight = targetHeight;
  }

  public void takePicture() {
    if (isExternalStorageWritable()) {
      // chooser type for capturing a picture with the camera
      initChooseImage(294);
    } else {
      Toast.makeText(mActivity, mActivity.getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
    }
  }

  public void chooseFromGallery() {
    if (isExternalStorageWritable()) {
      // chooser type for picking a picture from the gallery
      initChooseImage(291);
    } else {
      Toast.makeText(mActivity, mActivity.getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The type is stored before choose runs so that onSaveInstanceState and reinitializeImageChooser
   * can see it; if choose throws, the failure is only logged and mImageFilePath keeps its old
   * value.
   */
  private void initChooseImage(int chooserType) {
    mImageChooserType = chooserType;
    mImageChooserManager = new ImageChooserManager(mActivity, chooserType, false);
    mImageChooserManager.setImageChooserListener(this);
    try {
      mImageFilePath = mImageChooserManager.choose();
    } catch (Exception e) {
      Logger.e(TAG, "Failed to choose image", e);
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // These codes are the same 291 and 294 that are passed to initChooseImage, so a change to
    // either must be made in both places; a cancelled result is only logged.
    if (requestCode == 291 || requestCode == 294) {
      if (resultCode == Activity.RESULT_OK) {
        // The manager is null when this picker did not call initChooseImage itself, as after a
        // restored state; it is rebuilt from the restored type and path, so onActivityCreated must
        // run first.
        if (mImageChooserManager == null) {
          reinitializeImageChooser();
        }
        mImageChooserManager.submit(requestCode, data);
      } else {
        Logger.e(TAG, "onActivityResult: Failed to choose image");
      }
    }
  }

  private void reinitializeImageChooser() {
    mImageChooserManager = new ImageChooserManager(mActivity, mImageChooserType, false);
    mImageChooserManager.setImageChooserListener(this);
    mImageChooserManager.reinitialize(mImageFilePath);
  }

  /* Checks if external storage is available for read and write */
  private boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  @Override
  public void onImageChosen(final ChosenImage image) {
    if (image != null){
      try {
        // An image with no original path is dropped, and no error is shown.
        if (image.getFilePathOriginal() != null) {
          // Each side uses the larger of the requested size and the view's current size, which is
          // 0 before layout: a request of 200x200 with a 480x300 view gives 480x300.
          final android.graphics.Bitmap bitmap = Utils.generateThumbnail(mActivity, image.getFilePathOriginal(), Math.max(mTargetWidth, mTarget.getWidth()), Math.max(mTargetHeight, mTarget.getHeight()));
          if (bitmap != null) {
            final String picture64 = Utils.bitmapToBase64(bitmap);
            if (picture64 != null) {
              if(mListener != null){
                // runOnUiThread makes the listener run on the main thread, whichever thread
                // delivers this callback.
                mActivity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    mListener.onImageSelected(bitmap, picture64, mTarget);
                  }});
              }
            } else {
              onUnknownError();
            }
          } else {
            onUnknownError();
          }
        }
      } catch (NullPointerException | IOException e) {
        // These failures are logged and reported to the user.
        Logger.e(TAG, "Failed onImageChosen", e);
        onUnknownError();
      }
    } else {
      onUnknownError();
    }

  }

  private void onUnknownError() {
    onError(mActivity.getString(R.string.unknown_error_something_went_wrong_please_try_again));
  }

  @Override
  public void onError(final String reason) {
    // The toast is shown only when a listener is set.
    if(mListener != null){
      mActivity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(mActivity, reason, Toast.LENGTH_LONG).show();
        }});
    }

  }

  public interface OnImageSelectedListener {
    public void onImageSelected(Bitmap bitmap, String base64Data, ImageView target);
  }


  /**
   * These key names must match the ones read in onActivityCreated; the target is saved by its view
   * id, so it needs an id that findViewById can find again.
   */
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("chooser_type", mImageChooserType);
    outState.putInt("target_view_id", mTarget.getId());
    outState.putString("media_path", mImageFilePath);
  }

  /**
   * The activity and listener are replaced because the old ones belong to the destroyed instance;
   * each saved value is restored only if its key is present, and otherwise the current field is
   * kept.
   */
  public void onActivityCreated(Bundle savedInstanceState, Activity activity, OnImageSelectedListener listener) {
    mActivity = activity;
    mListener = listener;

    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("chooser_type")) {
        mImageChooserType = savedInstanceState.getInt("chooser_type");
      }
      if (savedInstanceState.containsKey("media_path")) {
        mImageFilePath = savedInstanceState.getString("media_path");
      }
      if (savedInstanceState.containsKey("target_view_id")) {
        mTarget = (ImageView) activity.findViewById(savedInstanceState.getInt("target_view_id"));
      }
    }
  }

}
