package com.pelnenix.android.utils;

import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.ValidatorFor;
import eu.inmite.android.lib.validations.form.iface.IValidator;

import java.lang.annotation.Annotation;

/**
 * Form validators that ignore leading and trailing whitespace. Registering them with the
 * ValidatorFactory makes them check @NotEmpty and @MinLength in place of the built-in ones.
 */
public class ValidationUtils {

    /**
     * Fails for text that is empty or only whitespace.
     */
    @ValidatorFor(NotEmpty.class)
    public static class NotEmptyTrimmedValidator implements IValidator<String> {
        @Override
        public boolean validate(Annotation annotation, String value) {
            return value != null && value.trim().length() > 0;
        }
    }

    /**
     * Counts the characters without leading and trailing whitespace, so "  abc  " has 3.
     */
    @ValidatorFor(MinLength.class)
    public static class LengthTrimmedValidator implements IValidator<String> {
        @Override
        public boolean validate(Annotation annotation, String value) {
            return value != null && value.trim().length() >= ((MinLength) annotation).value();
        }
    }
}
