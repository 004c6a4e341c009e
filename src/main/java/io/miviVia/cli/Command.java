package io.miviVia.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a shell command. The command's id is {@link #name()} if given, else the Java method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    String name() default "";

    /**
     * A second word that selects the same command; CommandTable.getCommand matches it alongside
     * the name.
     */
    String abbreviation() default "";

    String description() default "";

    /** A {@link String#format} pattern applied to the converted arguments before the command runs. */
    String header() default "";

    String category() default "";
}
