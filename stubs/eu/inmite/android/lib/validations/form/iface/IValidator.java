// Stand-in for the form validation library's validator interface (not served): decides whether a field value passes the check of an annotation.
package eu.inmite.android.lib.validations.form.iface;

import java.lang.annotation.Annotation;

/**
 * T is what the field adapter reads: the text (String) of a TextView, or whether a CompoundButton
 * passes (Boolean). A class registered with ValidatorFactory also carries @ValidatorFor and a
 * public no-argument constructor.
 */
public interface IValidator<T> {
    boolean validate(Annotation annotation, T value);
}
