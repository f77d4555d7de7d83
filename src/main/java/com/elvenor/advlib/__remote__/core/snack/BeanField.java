/*
 * Field annotation with a required description, kept at run time so reflection can read it.
 */
package com.elvenor.advlib.__remote__.core.snack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeanField {
    String description();
}
