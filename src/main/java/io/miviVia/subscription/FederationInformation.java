/*
 * Holds a federation's account data: hashed email addresses, locale, currency-to-address map,
 * endpoint ids, federation id, running token totals, a public tag journal and core sensor specs,
 * all in concurrent collections. toJSON writes compact JSON with one-letter keys and skips empty
 * or default values. fromJSON starts from defaults and fills in only the keys it finds, so a
 * missing key leaves its default. Most mutators return this so calls can be chained, and the tag
 * methods hand off to the journal. toJSON and equals both read federationID, so it must be set
 * before either is called.
 */
package io.miviVia.subscription;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application usage information for a federation
 */
public final class FederationInformation implements Serializable {
    /** Keys used for serialization */
    private static final String LOCALE = "a";
    /**
     * These letters are the stored JSON keys, and fromJSON ignores keys it does not know, so
     * renaming one makes data already written with that key unreadable for its field.
     */
    private static final String CURRENCY_MAP = "b";
    private static final String HASHED_EMAIL_ADDRESSES = "c";
    private static final String ENDPOINT_IDS = "d";
    private static final String FEDERATION_ID = "g";
    private static final String TOKENS_CONSUMED = "h";
    private static final String PUBLIC_TAG_JOURNAL = "i";
    private static final String CORE_SENSORS = "j";

    /** Hashed email addresses */
    @Field(key = HASHED_EMAIL_ADDRESSES, description = "Hashed email addresses")
    public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();

    /** Locale */
    @Field(key= LOCALE, description = "Locale")
    public Locale locale = Locale.US;

    /** Currency type to address map */
    @Field(key = CURRENCY_MAP, description = "Currency type to address map")
    public final ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();

    /** Endpoint ids */
    @Field(key = ENDPOINT_IDS, description = "Endpoint ids")
    public final CopyOnWriteArrayList<EndpointID> endpointIDs = new CopyOnWriteArrayList<>();

    /** Federation ID */
    @Field(key = FEDERATION_ID, description = "Federation ID")
    public FederationID federationID;

    /** Tokens consumed */
    @Field(key = TOKENS_CONSUMED, description = "Tokens consumed")
    public ConcurrentMap<TokenType, Double> tokensConsumed = new ConcurrentHashMap<>();

    /** Public tag journal */
    @Field(key = PUBLIC_TAG_JOURNAL, description = "Public tag journal")
    public TagJournal publicTagJournal = new TagJournal();

    /** Core sensor list */
    @Field(key = CORE_SENSORS, description = "Core sensors")
    public CopyOnWriteArrayList<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();

    /**
     * Only these three fields are reset; hashed emails, federation id, token totals, tag journal
     * and core sensors keep their values.
     */
    public void destroy() {
        // Clear the locale, currency map and endpoint ids
        locale = null;
        currencyTypeToAddressMap.clear();
        endpointIDs.clear();
    }

    public JSONObject toJSON() {
        // Create the json data
        JSONObject result = new JSONObject();
        if (!hashedEmailAddresses.isEmpty()) {
            JSONArray array = new JSONArray();
            hashedEmailAddresses.forEach(array::put);
            result.put(HASHED_EMAIL_ADDRESSES, array);
        }

        // This is a reference comparison, so only the Locale.US constant itself is omitted; any
        // other Locale instance is written using its toString form.
        if (locale != Locale.US) result.put(LOCALE, locale.toString());

        if (!currencyTypeToAddressMap.isEmpty()) {
            JSONObject json = new JSONObject();
            // Currency types are stored by enum name, and fromJSON turns them back with valueOf,
            // so renaming a CurrencyType constant makes older entries unreadable.
            currencyTypeToAddressMap.forEach((currencyType, address) -> json.put(currencyType.name(), address));
            result.put(CURRENCY_MAP, json);
        }

        if (!endpointIDs.isEmpty()) {
            JSONArray array = new JSONArray();
            endpointIDs.forEach(endpointID -> array.put(endpointID.toString()));
            result.put(ENDPOINT_IDS, array);
        }

        // The federation id is always written, even when every other field was skipped.
        result.put(FEDERATION_ID, federationID.toString());

        if (!tokensConsumed.isEmpty()) {
            JSONObject map = new JSONObject();
            // Totals are stored as JSON numbers keyed by the TokenType name.
            tokensConsumed.forEach((tokenType, total) -> map.put(tokenType.name(), total));
            result.put(TOKENS_CONSUMED, map);
        }

        if (!publicTagJournal.isEmpty()) result.put(PUBLIC_TAG_JOURNAL, publicTagJournal.toJSON());

        if (!coreSensors.isEmpty()) {
            JSONArray array = new JSONArray();
            coreSensors.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
            result.put(CORE_SENSORS, array);
        }

        // We're done
        return result;
    }

    /**
     * Keys may arrive in any order; each case sets or appends to a single field, so the order does
     * not change the result.
     */
    public static FederationInformation fromJSON(JSONObject json) {
        // Extract our data from the json data
        FederationInformation result = new FederationInformation();

        json.keySet().forEach(key -> {
            switch (key) {
                case HASHED_EMAIL_ADDRESSES -> {
                    JSONArray array = json.getJSONArray(key);
                    // addIfAbsent drops repeated hashes, so an array of ["x", "x"] gives one
                    // entry.
                    for (int i = 0; i < array.length(); ++i) result.hashedEmailAddresses.addIfAbsent(array.getString(i));
                }

                case LOCALE -> result.locale = Utils.extractLocalFromString(json.getString(key));

                case CURRENCY_MAP -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(currencyType -> {
                        try {
                            // The try sits around each entry, so an unknown currency name or a
                            // non-string value skips only that entry and keeps the rest.
                            result.currencyTypeToAddressMap.put(CurrencyType.valueOf(currencyType),
                                    map.getString(currencyType));
                        } catch (Exception ignore) {
                        }
                    });
                }

                case ENDPOINT_IDS -> {
                    JSONArray array = json.getJSONArray(key);
                    // Ids are appended with add and not checked for repeats here, unlike
                    // addEndpointID.
                    for (int i = 0; i < array.length(); ++i)
                        result.endpointIDs.add(EndpointID.fromString(array.getString(i)));
                }

                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));

                case TOKENS_CONSUMED -> {
                    JSONObject map = json.getJSONObject(key);
                    // This try covers the whole loop, so the first unknown token name stops the
                    // loop; totals already put stay, and any entries not yet reached are lost.
                    try {
                        map.keySet().forEach(tokenName ->
                                result.tokensConsumed.put(TokenType.valueOf(tokenName), map.getDouble(tokenName)));
                    } catch (Exception ignore) {
                    }
                }

                case PUBLIC_TAG_JOURNAL -> result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));

                case CORE_SENSORS -> {
                    JSONArray array = json.getJSONArray(key);
                    // Sensors are appended as they are, without the addIfAbsent check that
                    // addCoreSensor applies.
                    for (int i = 0; i < array.length(); ++i)
                        result.coreSensors.add(SensorSpec.fromJSON(array.getJSONObject(i)));
                }
            }
        });

        // We're done
        return result;
    }

    /** Add a core sensor */
    public FederationInformation addCoreSensor(SensorSpec sensorSpec) {
        // A spec that SensorSpec.equals matches to one already in the list is ignored.
        coreSensors.addIfAbsent(sensorSpec);
        return this;
    }

    /** Remove a core sensor */
    public FederationInformation removeCoreSensor(SensorSpec sensorSpec) {
        coreSensors.remove(sensorSpec);
        return this;
    }

    /** @return The sensor spec of the given type */
    public SensorSpec getCoreSensor(SensorType sensorType) {
        // The scan runs in insertion order and returns the first spec of that type, or null if
        // none matches.
        for (SensorSpec sensorSpec : coreSensors) if (sensorSpec.sensorType.equals(sensorType)) return sensorSpec;
        return null;
    }

    /** Purge the tag journal */
    public void purgeTagJournal() {
        // The journal is replaced, not cleared, so a journal reference taken earlier still holds
        // the old tags.
        publicTagJournal = new TagJournal();
    }

    /** Add a public tag */
    public boolean addPublicTag(Tag tag, long when) {
        return publicTagJournal.addTag(tag, when);
    }

    /** Delete a public tag */
    public boolean deletePublicTag(Tag tag, long when) {
        return publicTagJournal.deleteTag(tag, when);
    }

    /** @return The active public tags */
    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }

    /** @return true if the given tag owner id has tags */
    public boolean containsTagOwner(FederationID ownerID) {
        return publicTagJournal.containsTagOwner(ownerID);
    }

    /** Add the tokens consumed */
    public void consumeTokens(Map<TokenType, Double> tokens) {
        // Each entry is added to its running total through the single-type overload.
        tokens.forEach(this::consumeTokens);
    }

    /** Add tokens consumed */
    public void consumeTokens(TokenType tokenType, double tokens) {
        // compute on a ConcurrentHashMap updates one key atomically, so concurrent calls do not
        // lose updates; for example, a total of 2.5 plus 1.0 stores 3.5, and a key with no total
        // starts at the given amount.
        tokensConsumed.compute(tokenType, (t, currentTotal) -> {
            if (currentTotal == null) return tokens;
            return tokens + currentTotal;
        });
    }

    /** @return true if this federation account can accept payments */
    public boolean isCanAcceptPayments() {
        // Payments need at least one currency with an address.
        return !currencyTypeToAddressMap.isEmpty();
    }

    /** Add a currency type to our data */
    public FederationInformation addCurrencyType(CurrencyType currencyType, String address) {
        currencyTypeToAddressMap.put(currencyType, address);
        return this;
    }

    /** Remove the specified currency type */
    public FederationInformation removeCurrencyType(CurrencyType currencyType) {
        currencyTypeToAddressMap.remove(currencyType);
        return this;
    }

    /** @return Our currency type to address map */
    public ConcurrentMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
        // The live map is returned, so changes the caller makes show up in this object and in
        // toJSON.
        return currencyTypeToAddressMap;
    }

    /** Set our currency type to address map */
    public FederationInformation setCurrencyTypeToAddressMap(ConcurrentMap<CurrencyType, String> map) {
        // The equality check skips the copy when nothing changed. It also keeps a call that passes
        // this object's own map from clearing it before copying. Clear and putAll are two separate
        // steps, so another thread may see an empty or partly filled map in between.
        if (!Objects.equals(currencyTypeToAddressMap, map)) {
            currencyTypeToAddressMap.clear();
            currencyTypeToAddressMap.putAll(map);
        }
        return this;
    }

    /** Add hashed email addresses we don't already have */
    public FederationInformation addAllAbsentHashedEmailAddresses(Collection<String> hashedEmailAddresses) {
        // Only addresses not already in the list are appended, in the order of the collection.
        this.hashedEmailAddresses.addAllAbsent(hashedEmailAddresses);
        return this;
    }

    /** Get our hashed email addresses */
    public CopyOnWriteArrayList<String> getHashedEmailAddresses() {
        // The live list is returned, not a copy.
        return hashedEmailAddresses;
    }

    /** Set our locale */
    public FederationInformation setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /** Add an endpoint id to our list */
    public FederationInformation addEndpointID(EndpointID endpointID) {
        // Repeated ids are ignored, so each id appears at most once when it is added this way.
        endpointIDs.addIfAbsent(endpointID);
        return this;
    }

    /** Remove an endpoint id from our list */
    public FederationInformation removeEndpointID(EndpointID endpointID) {
        endpointIDs.remove(endpointID);
        return this;
    }

    /** Set our federation id */
    public FederationInformation setFederationID(FederationID federationID) {
        this.federationID = federationID;
        return this;
    }

    /** @return Our federation id */
    public FederationID getFederationID() {
        return federationID;
    }

    /** @return Our locale */
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // Indent 0 gives single-line JSON, the same form toJSON stores.
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        // Are we comparing with ourself?
        if (this == o) return true;

        // Is the other object null or of a different class
        if ((o == null) || (getClass() != o.getClass())) return false;

        // We're good
        FederationInformation that = (FederationInformation) o;
        // Only the federation id is compared, so two objects with different emails or sensors but
        // the same id are equal.
        return federationID.equals(that.federationID);
    }

    /**
     * The hash uses only the federation id, matching equals, so instances can serve as hash keys.
     */
    @Override
    public int hashCode() {
        // We'll use the federation id to hash by
        return Objects.hash(federationID);
    }
}
