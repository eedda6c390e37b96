// Stand-in for the kbeanie image chooser's ImageChooserManager (not served): starts the system gallery pick (type 291) or camera capture (type 294) and hands the picture, as a file of the app, to the listener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The picture always ends up in a new file under the app's external Pictures folder: the camera
 * writes it there (through the FileProvider declared in the manifest), a picked image is copied
 * there. The chooser type is also the request code of the started activity.
 */
public class ImageChooserManager {
    private static final int CAPTURE_PICTURE = 294;

    private final Activity mActivity;
    private final int mChooserType;
    private ImageChooserListener mListener;
    private String mFilePath;

    /** This stand-in makes no thumbnails, so shouldCreateThumbnails changes nothing. */
    public ImageChooserManager(Activity activity, int chooserType, boolean shouldCreateThumbnails) {
        mActivity = activity;
        mChooserType = chooserType;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /** Starts the pick or capture and returns the path of the file the picture will be in. */
    public String choose() throws IOException {
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No folder for pictures");
        }
        File file = new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
        Intent intent;
        if (mChooserType == CAPTURE_PICTURE) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".imagechooser", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        mFilePath = file.getAbsolutePath();
        mActivity.startActivityForResult(intent, mChooserType);
        return mFilePath;
    }

    /** Takes the file path back after the activity was recreated, as choose() returned it. */
    public void reinitialize(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Handles the result of the started activity: copies a picked image into the file, checks a
     * captured one is there, and tells the listener on a background thread.
     */
    public void submit(final int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mFilePath == null) {
                        throw new IOException("No file for the picture");
                    }
                    File file = new File(mFilePath);
                    if (requestCode != CAPTURE_PICTURE) {
                        if (data == null || data.getData() == null) {
                            throw new IOException("No picture was picked");
                        }
                        copy(data.getData(), file);
                    }
                    if (file.length() == 0) {
                        throw new IOException("The picture was not saved");
                    }
                    mListener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
                } catch (IOException | SecurityException e) {
                    mListener.onError(e.getMessage());
                }
            }
        }).start();
    }

    private void copy(Uri uri, File file) throws IOException {
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
