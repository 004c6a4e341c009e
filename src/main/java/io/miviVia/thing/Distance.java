/*
 * Records up to eight distance and amplitude pairs from an ultrasound reading, in fixed-size
 * arrays where count tells how many leading slots are in use. toJSON writes only the first count
 * pairs, and nothing at all when count is zero. fromJSON caps both the count and the array lengths
 * at eight, so extra readings are dropped.
 */
package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

/**
 * This is used to define the distances that an ultra sound device has discovered, with an
 * amplitude for each, holding up to 8 objects.
 */
public final class Distance {
   private static final String DISTANCES = "a";
   private static final String AMPLITUDES = "b";
   private static final String COUNT = "c";

   @Field(
         key = DISTANCES,
         description = "Distances"
   )
   public int[] distances = new int[8];

   @Field(
         key = DISTANCES,
         description = "Distances"
   )
   public int[] amplitudes = new int[8];

   @Field(
         key = COUNT,
         example = "123",
         description = "Count"
   )
   public int count;

   //=================================
   // json

   public JSONObject toJSON() {
      JSONObject result = new JSONObject();
      // With count 0 the result is an empty object, and reading that back gives count 0 with
      // all-zero arrays, which compares equal to the original.
      if (count > 0) {
         result.put(COUNT, count);
         JSONArray array1 = new JSONArray();
         JSONArray array2 = new JSONArray();

         // For count 3, indices 0 to 2 of both arrays are written as two parallel JSON arrays.
         for (int i = 0; i < count; i++) {
            array1.put(distances[i]);
            array2.put(amplitudes[i]);
         }
         result.put(DISTANCES, array1);
         result.put(AMPLITUDES, array2);
      }
      return result;
   }

   public static Distance fromJSON(JSONObject json) {
      Distance result = new Distance();

      json.keySet().forEach(key -> {
         switch (key) {
            // The count is capped at the array length, so a stored count of 12 is read as 8.
            case COUNT -> result.count = Math.min(json.getInt(key), result.distances.length);
            case DISTANCES -> {
               JSONArray array = json.getJSONArray(key);
               // Elements beyond eight are ignored, and a shorter array leaves the remaining slots
               // at zero.
               int length = Math.min(array.length(), result.distances.length);
               for (int i = 0; i < length; i++) {
                  result.distances[i] = array.getInt(i);
               }
            }
            case AMPLITUDES -> {
               JSONArray array = json.getJSONArray(key);
               int length = Math.min(array.length(), result.amplitudes.length);
               for (int i = 0; i < length; i++) {
                  result.amplitudes[i] = array.getInt(i);
               }
            }
         }
      });

      return result;
   }

   //===============================
   // methods

   @Override
   public String toString() {
      return toJSON().toString(0);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Distance distance = (Distance) o;
      // Whole arrays are compared, including slots past count, so two readings with the same used
      // pairs differ if their unused slots differ.
      return count == distance.count && Arrays.equals(distances, distance.distances) && Arrays.equals(amplitudes, distance.amplitudes);
   }

   @Override
   public int hashCode() {
      // The hash mixes the same three fields that equals compares, so equal objects produce equal
      // hashes.
      int result = Objects.hash(count);
      result = 31 * result + Arrays.hashCode(distances);
      result = 31 * result + Arrays.hashCode(amplitudes);
      return result;
   }
}
