/*
 * Declares a runtime field annotation that Saripaar checks through AgeTimeRule; minAge, 18 by
 * default, is the number of years the field's date must lie in the past.
 */
package com.evmevia.rollin.services.validators;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValidateUsing(AgeTimeRule.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AgeTime {
    String message() default "Too young";
    int messageResId() default -1;
    int sequence() default -1;
    int minAge() default 18;
}
