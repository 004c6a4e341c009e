package io.miviVia.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or record component as a JSON property: its key is {@link #key()} if not blank, else the field's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
public @interface Field {
    // A blank or whitespace-only key falls back to the field name. JsonOutputMapper and RESTShell
    // apply the same rule for input, output and the OpenAPI schema.
    String key() default "";

    String description() default "";

    String example() default "";
}
