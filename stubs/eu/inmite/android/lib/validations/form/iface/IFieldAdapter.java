// Stand-in for the form validation library's field-adapter interface (not served): reads the value of a widget that an annotation checks.
package eu.inmite.android.lib.validations.form.iface;

import android.view.View;

import java.lang.annotation.Annotation;

public interface IFieldAdapter<V extends View, T> {
    T getFieldValue(Annotation annotation, V fieldView);
}
