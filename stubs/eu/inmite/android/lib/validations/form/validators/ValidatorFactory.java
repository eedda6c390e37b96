// Stand-in for the form validation library's ValidatorFactory (not served): which validator checks each annotation; registered classes replace the built-in ones.
package eu.inmite.android.lib.validations.form.validators;

import android.text.TextUtils;

import eu.inmite.android.lib.validations.form.annotations.Checked;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.annotations.ValidatorFor;
import eu.inmite.android.lib.validations.form.iface.IValidator;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

public class ValidatorFactory {
    private static final Map<Class<? extends Annotation>, IValidator<?>> VALIDATORS =
            new HashMap<Class<? extends Annotation>, IValidator<?>>();

    static {
        // Only these four annotations get built-in validators here, fewer than the library
        // provides. getValidator gives null for any other type until a class is registered for it,
        // and FormValidator then skips that annotation.
        VALIDATORS.put(NotEmpty.class, new IValidator<String>() {
            @Override
            public boolean validate(Annotation annotation, String value) {
                return !TextUtils.isEmpty(value);
            }
        });
        VALIDATORS.put(MinLength.class, new IValidator<String>() {
            @Override
            public boolean validate(Annotation annotation, String value) {
                return value != null && value.length() >= ((MinLength) annotation).value();
            }
        });
        VALIDATORS.put(RegExp.class, new IValidator<String>() {
            @Override
            public boolean validate(Annotation annotation, String value) {
                return value != null && value.matches(((RegExp) annotation).value());
            }
        });
        // The compound adapter already compares the checked state with the annotation.
        VALIDATORS.put(Checked.class, new IValidator<Boolean>() {
            @Override
            public boolean validate(Annotation annotation, Boolean value) {
                return value;
            }
        });
    }

    private ValidatorFactory() {
    }

    /** Each class must carry @ValidatorFor and have a public no-argument constructor. */
    @SafeVarargs
    public static void registerValidatorClasses(Class<? extends IValidator<?>>... validatorClasses) {
        for (Class<? extends IValidator<?>> validatorClass : validatorClasses) {
            ValidatorFor target = validatorClass.getAnnotation(ValidatorFor.class);
            if (target == null) {
                throw new IllegalArgumentException(validatorClass.getName() + " has no @ValidatorFor");
            }
            try {
                IValidator<?> validator = validatorClass.newInstance();
                for (Class<? extends Annotation> annotation : target.value()) {
                    VALIDATORS.put(annotation, validator);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException(validatorClass.getName() + " needs a public no-argument constructor", e);
            }
        }
    }

    /** Null when no validator checks the annotation type (it is then no validation annotation). */
    public static IValidator<?> getValidator(Class<? extends Annotation> annotationType) {
        return VALIDATORS.get(annotationType);
    }
}
