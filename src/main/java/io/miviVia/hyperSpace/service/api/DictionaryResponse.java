/*
 * A mutable class, not a record, whose public map field is set directly.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.Map;

public class DictionaryResponse {

    @Field(description = "A dictionary of key-value pairs.", example = "hello -> world")
    public Map<String,String> result;
}
