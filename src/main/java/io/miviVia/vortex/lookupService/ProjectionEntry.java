package io.miviVia.vortex.lookupService;

import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search request options that serialize to and from JSON under single-letter keys. The key strings
 * are the wire format, so renaming one breaks compatibility with JSON written earlier.
 */
public final class ProjectionEntry {

    private static final Logger LOG = Logger.getLogger(ProjectionEntry.class.getSimpleName());
    private static final String APPLICATION_DEFINED_TAG = "a";
    private static final String MATCH_ANY_FIELDS = "b";
    private static final String MATCH_ALL_FIELDS = "c";
    private static final String RETURN_FIELDS = "d";
    private static final String LOCALE = "e";
    private static final String CONTENT_FILTER = "f";
    private static final String START_POSITION = "g";
    private static final String LIMIT = "h";
    private static final String ASSOCIATE_RETURN_VALUES = "i";
    private static final String SORT_ORDER = "j";

    @Field(key = APPLICATION_DEFINED_TAG, description = "Application defined tag")
    public String applicationDefinedTag;

    @Field(key = LOCALE, description = "Locale")
    public Locale locale;

    @Field(key = CONTENT_FILTER, description = "Content filter", example = "off")
    public ContentFilter contentFilter;

    @Field(key = START_POSITION, description = "Start position", example = "123")
    public Long startPosition;

    @Field(key = LIMIT, example = "123", description = "Limit")
    public Long limit;

    @Field(key = SORT_ORDER, description = "Sort order", example = "newToOld")
    public SortOrder sortOrder = SortOrder.hotToCold;

    /**
     * Fields that can be used to search against the index. If any of the fields matches a record it will be returned.
     * On the other hand, if {@link #matchAllFields} is specified an additional filter will be applied to narrow down
     * the search results.
     */
    @Field(key = MATCH_ANY_FIELDS, description = "Match any fields")
    public final Map<FieldType, CopyOnWriteArrayList<String>> matchAnyFields = new HashMap<>();

    /**
     * Fields that can be used to search against the index. If specified, each record must match all of the listed
     * fields.
     */
    @Field(key = MATCH_ALL_FIELDS, description = "Match all fields")
    public final Map<FieldType, CopyOnWriteArrayList<String>> matchAllFields = new HashMap<>();

    /**
     * The fields to include in the results.
     */
    @Field(key = RETURN_FIELDS, description = "Return fields")
    public final CopyOnWriteArrayList<FieldType> returnFields = new CopyOnWriteArrayList<>();

    /**
     * Whether return values are associated with the search fields.
     */
    @Field(key = ASSOCIATE_RETURN_VALUES, description = "Associate return values", example = "true")
    public boolean associateReturnValues = false;

    public ProjectionEntry() {
    }

    public ProjectionEntry setLimit(long limit) {
        // The limit must be at least one; for example 0 or -5 throws and leaves the current limit
        // unchanged.
        if (limit <= 0) {
            throw new MiviViaException("Parameter out of bounds, limit must be greater than zero but was [" + limit + "]");
        }
        this.limit = limit;
        return this;
    }

    public ProjectionEntry setStartPosition(long startPosition) {
        // Zero is a valid start position, and any non-null start position marks the entry as
        // paginated.
        if (startPosition < 0) {
            throw new MiviViaException("Parameter out of bounds, start position must be greater than or equal to zero but was [" + startPosition + "]");
        }
        this.startPosition = startPosition;
        return this;
    }

    public ProjectionEntry setContentFilter(ContentFilter contentFilter) {
        this.contentFilter = contentFilter;
        return this;
    }

    public ProjectionEntry setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public ProjectionEntry setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Creates an entry with an application defined tag.
     * @param applicationDefinedTag The tag to use.
     */
    public ProjectionEntry(String applicationDefinedTag) {
        this.applicationDefinedTag = applicationDefinedTag;
    }

    public ProjectionEntry setApplicationDefinedTag(String applicationDefinedTag) {
        this.applicationDefinedTag = applicationDefinedTag;
        return this;
    }

    public String getApplicationDefinedTag() {
        return applicationDefinedTag;
    }

    /**
     * Pagination depends only on the start position; a limit alone does not make an entry
     * paginated.
     */
    public boolean isPaginated() {
        return startPosition != null;
    }

    public ProjectionEntry addMatchAnyField(FieldType fieldType, List<String> list) {
        if (!FieldType.canBeUsedForMatcher(fieldType)) {
            throw new MiviViaException("Can not use " + fieldType.name() + " as a matcher");
        }
        // Email values are replaced by their hashes before storing, so getMatchAnyFields and
        // toJSON never hold the raw addresses. Because fromJSON stores values as read, a round
        // trip does not hash them a second time.
        if (FieldType.email.equals(fieldType)) {
            LOG.log(Level.FINE, "Hashing email addresses for privacy");
            final var hashedList = new ArrayList<String>();
            final var sm = io.miviVia.security.SecurityManager.getInstance();
            list.forEach(email -> hashedList.add(sm.hashEmailAddress(email)));
            // A put replaces any list already stored for this field type rather than merging with
            // it.
            matchAnyFields.put(fieldType, new CopyOnWriteArrayList<>(hashedList));
        } else {
            matchAnyFields.put(fieldType, new CopyOnWriteArrayList<>(list));
        }
        return this;
    }

    public ProjectionEntry addMatchAnyFields(Map<FieldType, CopyOnWriteArrayList<String>> map) {
        // Each entry goes through addMatchAnyField, so one disallowed field type throws partway
        // through and leaves earlier entries already added.
        map.forEach(this::addMatchAnyField);
        return this;
    }

    /**
     * Returns a map representing the fields that can be used to search against the index. If any of the fields matches a record
     * it will be returned. On the other hand, if match all fields is specified an additional filter will be applied to narrow
     * down the search results.
     * @return A map representing the searchable fields. See method description for more details.
     */
    public Map<FieldType, CopyOnWriteArrayList<String>> getMatchAnyFields() {
        // This returns the live map, not a copy, so changes made through it skip the matcher check
        // and email hashing.
        return matchAnyFields;
    }

    /**
     * Fields that can be used to search against the index. If specified, each record must match all the listed fields.
     * @param fieldType The type of field to set.
     * @param list The values to use.
     * @return The object on which this method is called.
     */
    public ProjectionEntry addMatchAllField(FieldType fieldType, List<String> list) {
        if (!FieldType.canBeUsedForMatchAllMatcher(fieldType)) {
            throw new MiviViaException("Can not use " + fieldType.name() + " as a match all matcher");
        }
        // Unlike the match any path, values are copied as given, with no hashing even for email.
        matchAllFields.put(fieldType, new CopyOnWriteArrayList<>(list));
        return this;
    }


    public ProjectionEntry addMatchAllFields(Map<FieldType, CopyOnWriteArrayList<String>> map) {
        // A disallowed field type throws partway through, leaving earlier entries in place.
        map.forEach(this::addMatchAllField);
        return this;
    }

    /**
     * Returns a map representing the fields that can be used to search against the index. If specified, each record must match all the
     * listed fields.
     * @return A map representing the match all fields. See method description for more details.
     */
    public Map<FieldType, CopyOnWriteArrayList<String>> getMatchAllFields() {
        // This returns the live map; puts through it skip the match all check.
        return matchAllFields;
    }

    /**
     * The fields to include in the results.
     * @return The list of field types.
     */
    public List<FieldType> getReturnFields() {
        // This returns the live list.
        return returnFields;
    }

    /**
     * Requests that return values be associated with the search fields.
     * @return The object on which this method is called.
     */
    public ProjectionEntry setAssociateReturnValues() {
        associateReturnValues = true;
        return this;
    }

    /**
     * Adds a field to include in the results.
     * @param fieldType The field to return.
     * @return The object on which this method is called.
     */
    public ProjectionEntry addReturnField(FieldType fieldType) {
        returnFields.add(fieldType);
        return this;
    }

    /**
     * Adds fields to include in the results.
     * @param returnFields List of fields to return.
     * @return The object on which this method is called.
     */
    public ProjectionEntry addReturnFields(List<FieldType> returnFields) {
        // Duplicates are kept; a field added twice appears twice in the results list and in the
        // JSON.
        this.returnFields.addAll(returnFields);
        return this;
    }

    public JSONObject toJSON() {
        final var result = new JSONObject();
        result.put(APPLICATION_DEFINED_TAG, applicationDefinedTag);
        // Empty maps and lists are left out entirely, so fromJSON yields the same empty
        // collections.
        if (!matchAnyFields.isEmpty()) {
            final var map = new JSONObject();
            matchAnyFields.forEach((fieldType, list) -> {
                final var array = new JSONArray();
                list.forEach(array::put);
                map.put(fieldType.name(), array);
            });
            result.put(MATCH_ANY_FIELDS, map);
        }
        if (!matchAllFields.isEmpty()) {
            final var map = new JSONObject();
            matchAllFields.forEach((fieldType, list) -> {
                final var array = new JSONArray();
                list.forEach(array::put);
                map.put(fieldType.name(), array);
            });
            result.put(MATCH_ALL_FIELDS, map);
        }
        if (!returnFields.isEmpty()) {
            final var array = new JSONArray();
            returnFields.forEach(fieldType -> array.put(fieldType.name()));
            result.put(RETURN_FIELDS, array);
        }
        if (associateReturnValues) {
            result.put(ASSOCIATE_RETURN_VALUES, true);
        }
        if (locale != null) {
            result.put(LOCALE, locale.toString());
        }
        if (contentFilter != null) {
            result.put(CONTENT_FILTER, contentFilter.name());
        }
        // Start position and limit are written even when null, unlike the other optional keys,
        // which are left out when unset.
        result.put(START_POSITION, startPosition);
        result.put(LIMIT, limit);
        // The default hot to cold order is left out of the JSON; fromJSON starts from the same
        // default, so a missing key reads back as hot to cold.
        if (!SortOrder.hotToCold.equals(sortOrder)) {
            result.put(SORT_ORDER, sortOrder.name());
        }
        return result;
    }

    /**
     * Unknown keys are ignored. Enum values it cannot parse leave the field at its default: null
     * content filter, hot to cold sort order, or the return field skipped. A wrong type under the
     * tag, locale, start position, limit or associate keys is not caught and fails the whole
     * parse.
     */
    public static ProjectionEntry fromJSON(JSONObject json) {
        final var result = new ProjectionEntry();
        json.keySet().forEach(key -> {
            switch (key) {
                case APPLICATION_DEFINED_TAG -> {
                    result.applicationDefinedTag = json.getString(key);
                }
                case MATCH_ANY_FIELDS -> {
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(fieldName -> {
                        try {
                            final var array = map.getJSONArray(fieldName);
                            final var list = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getString(i));
                            }
                            // Unknown field names make FieldType.valueOf throw, and a non-array
                            // value or non-string element makes the getters throw; either way that
                            // one field is dropped and the rest still load. The
                            // canBeUsedForMatcher check and email hashing in addMatchAnyField are
                            // bypassed here, so values are stored exactly as they appear in the
                            // JSON.
                            result.matchAnyFields.put(FieldType.valueOf(fieldName), new CopyOnWriteArrayList<>(list));
                        } catch (Exception e) {

                        }
                    });
                }
                case MATCH_ALL_FIELDS -> {
                    final var map = json.getJSONObject(key);
                    map.keySet().forEach(fieldName -> {
                        try {
                            final var array = map.getJSONArray(fieldName);
                            final var list = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getString(i));
                            }
                            // Same per-field skip on bad names or values as the match any case;
                            // canBeUsedForMatchAllMatcher is not checked on this path.
                            result.matchAllFields.put(FieldType.valueOf(fieldName), new CopyOnWriteArrayList<>(list));
                        } catch (Exception e) {

                        }
                    });
                }
                case RETURN_FIELDS -> {
                    final var array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            result.returnFields.add(FieldType.valueOf(array.getString(i)));
                        } catch (Exception e) {
                            // Skip field if there was an error
                        }
                    }
                }
                case ASSOCIATE_RETURN_VALUES -> {
                    result.associateReturnValues = json.getBoolean(key);
                }
                case LOCALE -> {
                    result.locale = Utils.extractLocalFromString(json.getString(key));
                }
                case CONTENT_FILTER -> {
                    try {
                        result.contentFilter = ContentFilter.valueOf(json.getString(key));
                    } catch (Exception e) {

                    }
                }
                // Any long is accepted here, including negative values that setStartPosition would
                // reject, and its presence alone makes isPaginated return true.
                case START_POSITION -> {
                    result.startPosition = json.getLong(key);
                }
                case LIMIT -> {
                    // Zero or negative limits are accepted here even though setLimit rejects them.
                    result.limit = json.getLong(key);
                }
                case SORT_ORDER -> {
                    try {
                        result.sortOrder = SortOrder.valueOf(json.getString(key));
                    } catch (Exception e) {

                    }
                }
                default -> {
                }
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Serializes through toJSON, so null and default values are handled the same way here as
        // in the JSON output.
        return toJSON().toString(0);
    }
}
