// Stand-in for the form validation library's @NotEmpty (not served): the text of the field must not be empty.
package eu.inmite.android.lib.validations.form.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotEmpty {
    /** String resource shown when the check fails. */
    int messageId();

    /** Fields are checked from the lowest order up. */
    int order();
}
