/*
 * Describes one fragment of a larger payload by its total payload size, total fragment count,
 * fragment number, start index and assembler ID, and converts it to and from a JSONObject. toJSON
 * writes the five fields under the single-letter keys declared at the end of the class, and
 * toString prints that JSON. fromJSON starts from the private no-argument constructor and fills in
 * only the fields whose keys appear, so missing keys leave numbers at 0 and the assembler ID null.
 * toJSON needs a non-null assemblerID because it calls toString on it.
 */
package io.miviVia.networking;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

final class FragmentInformation {
    
    //... instance data
    
    @Field(key=TOTAL_PAYLOAD_SIZE, description="Total payload size", example="123")
    long totalPayloadSize = 0;
    
    @Field(key=TOTAL_FRAGMENTS, description="Total fragments", example="123")
    long totalFragments = 0;
    
    @Field(key=FRAGMENT_NUMBER, description="Fragment number", example="123")
    long fragmentNumber = 0;
    
    @Field(key=FRAGMENT_START_INDEX, description="Fragment start index", example="123")
    long fragmentStartIndex = 0;
    
    @Field(key=ASSEMBLER_ID, description="Assembler ID")
    AssemblerID assemblerID;
    
    
    /**
     * Used only by fromJSON, which fills fields key by key after construction.
     */
    private FragmentInformation() {
    
    }
    
    
    //... constructors
    
    public FragmentInformation(AssemblerID assemblerID,
                               long payloadSize,
                               long fragmentCount,
                               long fragmentNumber,
                               long fragmentStartIndex) {
        this.assemblerID = assemblerID;
        this.totalPayloadSize = payloadSize;
        this.totalFragments = fragmentCount;
        this.fragmentNumber = fragmentNumber;
        this.fragmentStartIndex = fragmentStartIndex;
    }
    
    
    //... logic
    
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(ASSEMBLER_ID, assemblerID.toString());
        result.put(TOTAL_PAYLOAD_SIZE, totalPayloadSize);
        result.put(TOTAL_FRAGMENTS, totalFragments);
        result.put(FRAGMENT_NUMBER, fragmentNumber);
        result.put(FRAGMENT_START_INDEX, fragmentStartIndex);
        return result;
    }
    
    @Override
    public String toString() {
        return toJSON().toString(0);
    }
    
    public static FragmentInformation fromJSON(JSONObject object) {
        FragmentInformation result = new FragmentInformation();
        // The switch has no default branch, so keys other than the five constants are ignored.
        object.keySet().forEach(k -> {
            switch(k) {
                case TOTAL_PAYLOAD_SIZE -> { result.totalPayloadSize = object.getLong(k); }
                case TOTAL_FRAGMENTS -> { result.totalFragments = object.getLong(k); }
                case FRAGMENT_NUMBER -> { result.fragmentNumber = object.getLong(k); }
                case FRAGMENT_START_INDEX -> { result.fragmentStartIndex = object.getLong(k); }
                // Reads back the string form that toJSON stores for the assembler ID.
                case ASSEMBLER_ID -> { result.assemblerID = AssemblerID.fromString(object.getString(k)); }
            }
        });
        return result;
    }
    
    
    //... constants
    
    private static final String TOTAL_PAYLOAD_SIZE = "a";
    /**
     * The keys must stay distinct, since the same constants drive toJSON, fromJSON and the Field
     * annotations.
     */
    private static final String TOTAL_FRAGMENTS = "b";
    private static final String FRAGMENT_NUMBER = "c";
    private static final String FRAGMENT_START_INDEX = "d";
    private static final String ASSEMBLER_ID = "e";
}
