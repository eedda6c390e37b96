// Stand-in for the kbeanie image chooser's ImageChooserListener (not served): receives the chosen image or the reason there is none.
package com.kbeanie.imagechooser.api;

/** Both are called on a background thread. */
public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
