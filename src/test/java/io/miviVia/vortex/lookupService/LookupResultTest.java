/*
 * Checks that a LookupResults with one LookupResult survives being written to JSON text and read
 * back. The test fills a tag, a next value, a per-field list of return values and one associated
 * record, then compares the copy field by field. It also checks the static helpers that turn a
 * geolocation, a boolean and an endpoint ID into byte values and read them back.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.common.GeoLocation;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LookupResultTest {
    @Test
    void fieldValuesSurviveTheWire() {
        GeoLocation geoLocation = new GeoLocation(37.7749, -122.4194, 15L);
        EndpointID endpointID = new EndpointID();
        LookupResults lookupResults = new LookupResults();
        lookupResults.applicationDefinedTag = "tag";
        LookupResult lookupResult = new LookupResult();
        lookupResult.applicationDefinedTag = "entry";
        lookupResult.next = -1L;
        lookupResult.returnValues.put(FieldType.geoLocation, List.of(LookupResult.toFieldValue(geoLocation)));
        lookupResult.associatedReturnValues.add(Map.of(FieldType.online, LookupResult.toFieldValue(true),
                FieldType.endpointID, LookupResult.toFieldValue(endpointID)));
        lookupResults.lookupResults.add(lookupResult);

        // Printing to text and parsing a new JSONObject makes the copy come from the wire form,
        // not from the in-memory JSON tree.
        LookupResults copy = LookupResults.fromJSON(new JSONObject(lookupResults.toJSON().toString(0)));

        assertEquals("tag", copy.applicationDefinedTag);
        // The status was never set on the original, so success is what the copy carries for it.
        assertEquals(LookupResultsStatus.success, copy.lookupResultsStatus);
        LookupResult result = copy.lookupResults.get(0);
        assertEquals("entry", result.getApplicationDefinedTag());
        assertEquals(-1L, result.next);
        assertEquals(geoLocation, LookupResult.toGeoLocationValue(result.getReturnValues().get(FieldType.geoLocation).get(0)));
        Map<FieldType, byte[]> record = result.associatedReturnValues.get(0);
        assertTrue(LookupResult.getOnline(record));
        // The endpoint ID field holds the bytes of the ID's string form, so comparing against
        // those bytes checks its encoding.
        assertArrayEquals(endpointID.toString().getBytes(), record.get(FieldType.endpointID));
        // A record without an online field reads as not online rather than failing.
        assertFalse(LookupResult.getOnline(Map.of()));
    }
}
