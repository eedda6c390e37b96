// Stand-in for the kbeanie image chooser's ChosenImage (not served): the file that holds the chosen picture.
package com.kbeanie.imagechooser.api;

public class ChosenImage {
    private final String mFilePathOriginal;

    ChosenImage(String filePathOriginal) {
        mFilePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }
}
