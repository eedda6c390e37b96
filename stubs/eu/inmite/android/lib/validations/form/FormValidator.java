// Stand-in for the form validation library's FormValidator (not served): checks the annotated view fields of a fragment or activity.
package eu.inmite.android.lib.validations.form;

import android.widget.CompoundButton;
import android.widget.TextView;

import eu.inmite.android.lib.validations.form.adapters.CompoundAdapter;
import eu.inmite.android.lib.validations.form.callback.IValidationCallback;
import eu.inmite.android.lib.validations.form.iface.IFieldAdapter;
import eu.inmite.android.lib.validations.form.iface.IValidator;
import eu.inmite.android.lib.validations.form.validators.ValidatorFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormValidator {
    /** Reads a CompoundButton: whether its checked state is the one the annotation asks for. */
    private static final IFieldAdapter<CompoundButton, Boolean> COMPOUND_ADAPTER = new CompoundAdapter();
    /** Reads any other TextView: its text. */
    private static final IFieldAdapter<TextView, String> TEXT_ADAPTER = new IFieldAdapter<TextView, String>() {
        @Override
        public String getFieldValue(Annotation annotation, TextView view) {
            return view.getText().toString();
        }
    };

    private FormValidator() {
    }

    /**
     * Checks every validation annotation on the TextView fields of target (declared in its class or
     * a superclass) from the lowest order up and stops at the first failure. The callback gets the
     * outcome; the failure message is the annotation's messageId string.
     *
     * @return true when every check passes
     */
    public static boolean validate(Object target, IValidationCallback callback) {
        List<Check> checks = new ArrayList<Check>();
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                for (Annotation annotation : field.getAnnotations()) {
                    if (ValidatorFactory.getValidator(annotation.annotationType()) != null) {
                        checks.add(new Check(target, field, annotation));
                    }
                }
            }
        }
        Collections.sort(checks, new Comparator<Check>() {
            @Override
            public int compare(Check left, Check right) {
                return Integer.compare(left.order, right.order);
            }
        });

        for (Check check : checks) {
            if (check.view == null) {
                continue;
            }
            Object value = check.view instanceof CompoundButton
                    ? COMPOUND_ADAPTER.getFieldValue(check.annotation, (CompoundButton) check.view)
                    : TEXT_ADAPTER.getFieldValue(check.annotation, check.view);
            @SuppressWarnings("unchecked")
            IValidator<Object> validator = (IValidator<Object>) ValidatorFactory.getValidator(check.annotation.annotationType());
            if (!validator.validate(check.annotation, value)) {
                callback.validationComplete(false, check.view, check.view.getContext().getString(check.messageId));
                return false;
            }
        }
        callback.validationComplete(true, null, null);
        return true;
    }

    /** One annotation on one field, with the view the field holds (null when it is no TextView). */
    private static class Check {
        final TextView view;
        final Annotation annotation;
        final int order;
        final int messageId;

        Check(Object target, Field field, Annotation annotation) {
            this.annotation = annotation;
            try {
                field.setAccessible(true);
                Object value = field.get(target);
                view = value instanceof TextView ? (TextView) value : null;
                order = (Integer) annotation.annotationType().getMethod("order").invoke(annotation);
                messageId = (Integer) annotation.annotationType().getMethod("messageId").invoke(annotation);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + annotation + " on " + field, e);
            }
        }
    }
}
