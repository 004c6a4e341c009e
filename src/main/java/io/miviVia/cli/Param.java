package io.miviVia.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes a command parameter. A parameter without it is named p1, p2, ...
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
    /**
     * No default, so every use of Param must give a name.
     */
    String name();

    String description() default "";
}
