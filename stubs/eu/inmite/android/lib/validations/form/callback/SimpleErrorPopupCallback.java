// Stand-in for the form validation library's SimpleErrorPopupCallback (not served): shows the first failure as the error of its field.
package eu.inmite.android.lib.validations.form.callback;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class SimpleErrorPopupCallback implements IValidationCallback {
    private final Context mContext;
    private final boolean mFocusOnFirstFailure;

    public SimpleErrorPopupCallback(Context context, boolean focusOnFirstFailure) {
        mContext = context;
        mFocusOnFirstFailure = focusOnFirstFailure;
    }

    /**
     * The error pops up when a text field gets the focus; a field that can't take it in touch mode
     * (e.g. a check box) only gets the error mark, so its message is also shown as a toast.
     */
    @Override
    public void validationComplete(boolean result, TextView failedView, String message) {
        if (result) {
            return;
        }
        failedView.setError(message);
        if (!failedView.isFocusableInTouchMode()) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        } else if (mFocusOnFirstFailure) {
            failedView.requestFocus();
        }
    }
}
