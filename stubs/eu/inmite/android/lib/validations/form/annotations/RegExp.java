// Stand-in for the form validation library's @RegExp (not served): the whole text of the field must match the expression.
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RegExp {
    String value();

    /** String resource shown when the check fails. */
    int messageId();

    /** Fields are checked from the lowest order up. */
    int order();
}
