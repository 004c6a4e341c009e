/*
 * Carries an overall, an A-weighted and a C-weighted sound level plus a fixed ten-slot array of
 * octave levels, serialised under keys a to d. toJSON always writes all four keys and all ten
 * octave slots. fromJSON starts from a zeroed instance and overwrites only the keys that are
 * present.
 */
package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

/**
 * A sound specification object.
 */
public final class Sound {

  // JSON field keys
  private static final String DB = "a";
  private static final String DBA = "b";
  private static final String DBC = "c";
  private static final String OCTAVES = "d";

  @Field(key = DB, description = "D B", example = "1.23")
  public double dB;

  @Field(key = DBA, description = "D ba", example = "1.23")
  public double dBa;

  @Field(key = DBC, description = "D bc", example = "1.23")
  public double dBc;

  @Field(key = OCTAVES, description = "Octaves")
  public double[] octaves = new double[10];

  /**
   * JSON serialization.
   * @return JSON
   */
  public JSONObject toJSON() {
    var result = new JSONObject();
    result.put(DB, dB);
    result.put(DBA, dBa);
    result.put(DBC, dBc);
    var array = new JSONArray();
    for (var octave : octaves)
      array.put(octave);
    result.put(OCTAVES, array);
    return result;
  }

  /**
   * JSON deserialization.
   * @param json JSON
   * @return A new instance
   */
  public static Sound fromJSON(JSONObject json) {
    var result = new Sound();
    json.keySet().forEach(key -> {
      switch (key) {
        case DB: result.dB = json.getDouble(key); break;
        case DBA: result.dBa = json.getDouble(key); break;
        case DBC: result.dBc = json.getDouble(key); break;
        case OCTAVES:
          // A shorter array leaves the remaining slots at 0.0. For example, an input of three
          // values fills indices 0 to 2, and toJSON then writes all ten, seven of them zero.
          var array = json.getJSONArray(key);
          // Extra octave values beyond the array size are ignored
          for (int i = 0; i < array.length(); i++) {
            if (i < result.octaves.length)
              result.octaves[i] = array.getDouble(i);
          }
          break;
      }
    });
    return result;
  }

  @Override
  public String toString() {
    return toJSON().toString(0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    var sound = (Sound)o;
    // Double.compare and Arrays.equals compare doubles by bit pattern, so NaN equals NaN while 0.0
    // and -0.0 differ. This matches the boxed hashing used in hashCode.
    return Double.compare(sound.dB, dB) == 0
        && Double.compare(sound.dBa, dBa) == 0
        && Double.compare(sound.dBc, dBc) == 0
        && Arrays.equals(octaves, sound.octaves);
  }

  @Override
  public int hashCode() {
    var result = Objects.hash(dB, dBa, dBc);
    // The octave hash is folded in separately because Objects.hash would hash the array by
    // identity rather than by its contents.
    result = 31 * result + Arrays.hashCode(octaves);
    return result;
  }

}
