/*
 * Reports true when a compound button's checked state equals the value its Checked annotation
 * requires.
 */
package eu.inmite.android.lib.validations.form.adapters;

import android.widget.CompoundButton;

import eu.inmite.android.lib.validations.form.annotations.Checked;
import eu.inmite.android.lib.validations.form.iface.IFieldAdapter;

import java.lang.annotation.Annotation;

public class CompoundAdapter implements IFieldAdapter<CompoundButton, Boolean> {

    @Override
    public Boolean getFieldValue(Annotation annotation, CompoundButton element) {
        // Example: value false with an unchecked box gives true.
        return ((Checked) annotation).value() == element.isChecked();
    }
}
