// Stand-in for the form validation library's @MinLength (not served): the text of the field must have at least value characters.
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MinLength {
    int value();

    /** String resource shown when the check fails. */
    int messageId();

    /** Fields are checked from the lowest order up. */
    int order();
}
