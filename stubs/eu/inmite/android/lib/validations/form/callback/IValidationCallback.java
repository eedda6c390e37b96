// Stand-in for the form validation library's callback interface (not served): receives the outcome of FormValidator.validate.
package eu.inmite.android.lib.validations.form.callback;

import android.widget.TextView;

public interface IValidationCallback {
    /** failedView and message are null when result is true; otherwise they are the first failure. */
    void validationComplete(boolean result, TextView failedView, String message);
}
