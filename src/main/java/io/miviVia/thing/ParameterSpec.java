package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.content.RootChunk;
import io.miviVia.json.JSONObject;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A specification defining the valid parameters of a {@link SensorSpec}.
 *
 * <h4>JSON Representation</h4>
 * <pre>{@code
 * {
 *   "b": string,              // Units (optional)
 *   "c": number,              // Minimum (optional)
 *   "d": number,              // Maximum (optional)
 *   "e": string,              // Pattern (optional)
 *   "f": string,              // Current value (optional)
 *   "g": {...},               // Root chunk object (optional)
 *   "i": {                    // Sound specification (optional)
 *     "a": number             // Overall sound level
 *     "b": number             // A-weighted sound level
 *     "c": number             // C-weighted sound level
 *     "d": [number...]        // Octave sound level array
 *   }
 *   "h": {...}                // Distance object (optional)
 * }
 * }</pre>
 *
 * <h4>Units</h4>
 * <pre>
 *   fahrenheit | celsius | kelvin
 *   kilometer | meter | millimeter | mile | yard | feet | inch | distanceObject
 *   kilogram | gram | ton | pound | ounce
 *   year | month | day | hour | second
 *   time
 *   percent
 *   text | password | binary
 *   momentary
 *   rootChunkObject
 *   db
 *   soundObject
 *   hertz
 *   watts | amps | ampHours | wattHours
 *   volts
 *   newtons
 *   newtonMeters
 *   pascals | bars | atmospheres
 *   newtonsPerSquareMeter | poundsPerSquareFoot | poundsPerSquareInch
 *   number | string
 *   custom
 * </pre>
 *
 * @see SensorSpec
 */
public final class ParameterSpec {

  /**
   * Sensor value units.
   */
  public enum Units {
    /**
     * Enum constant names are written to and read from JSON by name, so renaming one breaks
     * previously stored specs.
     */
    fahrenheit, celsius, kelvin,
    kilometer, meter, millimeter, mile, yard, feet, inch, distanceObject,
    kilogram, gram, ton, pound, ounce,
    year, month, day, hour, second, time,
    percent,
    text, password, binary, momentary,
    rootChunkObject,
    db, soundObject,
    hertz,
    watts, amps, ampHours, wattHours,
    volts,
    newtons, newtonMeters,
    pascals, bars, atmospheres,
    newtonsPerSquareMeter, poundsPerSquareFoot, poundsPerSquareInch,
    number, string,
    custom;

  }

  // JSON field keys
  private static final String UNITS = "b";
  private static final String MINIMUM_VALUE = "c";
  private static final String MAXIMUM_VALUE = "d";
  private static final String PATTERN = "e";
  private static final String CURRENT_VALUE = "f";
  private static final String ROOT_CHUNK = "g";
  private static final String DISTANCE = "h";
  private static final String SOUND = "i";

  @Field(key = UNITS, example = "fahrenheit")
  public Units units = Units.text;

  // Double.MIN_VALUE marks an unset minimum
  @Field (key = MINIMUM_VALUE, example = "1.23", description = "Minimum")
  public double minimum = Double.MIN_VALUE;

  // Double.MIN_VALUE marks an unset maximum
  @Field (key = MAXIMUM_VALUE, example = "1.23", description = "Maximum")
  public double maximum = Double.MIN_VALUE;

  /**
   * A regular expression that valid values must match. A value of {@code null}
   * signifies no pattern restrictions.
   *
   * @see Pattern
   */
  @Field(key = PATTERN, description = "Pattern")
  public String pattern = null;

  @Field(key = CURRENT_VALUE, description = "Current value")
  public String currentValue = null;

  @Field(key = ROOT_CHUNK, description = "Root chunk")
  public RootChunk rootChunk = null;

  @Field(key = SOUND, description = "Sound")
  public Sound sound = null;

  @Field(key = DISTANCE, description = "Distance")
  public Distance distance = null;

  /**
   * JSON serialization.
   * @return JSON
   */
  public JSONObject toJSON() {
    var result = new JSONObject();
    // The default text unit is omitted from output, and fromJSON restores it because a fresh
    // instance already holds text.
    if (!Units.text.equals(units))
      result.put(UNITS, units.name());
    // Double.MIN_VALUE is the smallest positive double, not the most negative, so a minimum of
    // exactly that value cannot be stored, while 0.0 and negatives serialize normally.
    if (minimum != Double.MIN_VALUE)
      result.put(MINIMUM_VALUE, minimum);
    if (maximum != Double.MIN_VALUE)
      result.put(MAXIMUM_VALUE, maximum);
    if (pattern != null)
      result.put(PATTERN, pattern);
    if (currentValue != null)
      result.put(CURRENT_VALUE, currentValue);
    if (rootChunk != null)
      result.put(ROOT_CHUNK, rootChunk.toJSON());
    if (sound != null)
      result.put(SOUND, sound.toJSON());
    if (distance != null)
      result.put(DISTANCE, distance.toJSON());

    return result;
  }

  /**
   * JSON deserialization.
   * @param json JSON
   * @return A new instance
   */
  public static ParameterSpec fromJSON(JSONObject json) {
    var result = new ParameterSpec();
    // Keys are applied independently, so JSON field order does not matter and unknown keys are
    // silently skipped.
    for (var key : json.keySet())
      switch (key) {
        // Units.valueOf throws IllegalArgumentException on an unrecognized name, so one unknown
        // unit fails the whole parse rather than falling back.
        case UNITS: result.units = Units.valueOf(json.getString(UNITS)); break;
        case MINIMUM_VALUE: result.minimum = json.getDouble(key); break;
        case MAXIMUM_VALUE: result.maximum = json.getDouble(key); break;
        case PATTERN: result.pattern = json.getString(key); break;
        case CURRENT_VALUE: result.currentValue = json.getString(key); break;
        case ROOT_CHUNK: result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key)); break;
        case SOUND: result.sound = Sound.fromJSON(json.getJSONObject(key)); break;
        case DISTANCE: result.distance = Distance.fromJSON(json.getJSONObject(key)); break;
      }
    return result;
  }

  public Units getUnits() {
    return units;
  }

  public ParameterSpec setUnits(Units units) {
    this.units = units;
    return this;
  }

  /**
   * The primitive field is boxed on return, so callers never receive null here; use isMinimumValue
   * to tell whether a minimum was set.
   */
  public Double getMinimum() {
    return minimum;
  }

  /**
   * Passing null unboxes and throws NullPointerException.
   */
  public ParameterSpec setMinimum(Double minimum) {
    this.minimum = minimum;
    return this;
  }

  public boolean isMinimumValue() {
    return minimum != Double.MIN_VALUE;
  }

  public Double getMaximum() {
    return maximum;
  }

  public ParameterSpec setMaximum(Double maximum) {
    this.maximum = maximum;
    return this;
  }

  public boolean isMaximumValue() {
    return maximum != Double.MIN_VALUE;
  }

  public String getPattern() {
    return pattern;
  }

  public ParameterSpec setPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  public boolean isPattern() {
    return pattern != null;
  }

  /**
   * @param text Text value
   * @return {@code true} if the pattern matches the provided text
   */
  public boolean matches(String text) {
    // With no pattern every text matches, including null.
    if (!isPattern()) return true;
    // Pattern.matches compiles the expression on each call and requires the whole text to match,
    // not a substring.
    return Pattern.matches(pattern, text);
  }

  public boolean isCurrentValue() {
    return currentValue != null;
  }

  public String getCurrentValue() {
    return currentValue;
  }

  public ParameterSpec setCurrentValue(String currentValue) {
    this.currentValue = currentValue;
    return this;
  }

  public ParameterSpec setCurrentValue(int currentValue) {
    this.currentValue = String.valueOf(currentValue);
    return this;
  }

  public ParameterSpec setCurrentValue(long currentValue) {
    this.currentValue = String.valueOf(currentValue);
    return this;
  }

  /**
   * String.valueOf may produce forms like "1.0E10", which getLongValue then reads through its
   * double fallback.
   */
  public ParameterSpec setCurrentValue(double currentValue) {
    this.currentValue = String.valueOf(currentValue);
    return this;
  }

  public ParameterSpec setCurrentValue(boolean currentValue) {
    this.currentValue = String.valueOf(currentValue);
    return this;
  }


  /**
   * Falls back to parsing a double and truncating toward zero, so "12.9" yields 12 and "-12.9"
   * yields -12; out-of-range doubles saturate at Long.MIN_VALUE or Long.MAX_VALUE, and a null
   * value still throws.
   */
  public long getLongValue() throws NumberFormatException {
    try {
      return Long.parseLong(currentValue);
    } catch (Exception ex) {
      return (long)Double.parseDouble(currentValue);
    }
  }

  /**
   * Values outside int range go through getLongValue and the narrowing cast keeps only the low 32
   * bits, so 4294967297 yields 1.
   */
  public int getIntValue() throws NumberFormatException {
    try {
      return Integer.parseInt(currentValue);
    } catch (Exception ex) {
      return (int)getLongValue();
    }
  }

  public double getDoubleValue() throws NumberFormatException {
    return Double.parseDouble(currentValue);
  }

  /**
   * Never throws; any text other than a case-insensitive "true", including null, gives false.
   */
  public boolean getBooleanValue() throws NumberFormatException {
    return Boolean.parseBoolean(currentValue);
  }

  public String getStringValue() {
    return currentValue;
  }

  public boolean isRootChunk() {
    return rootChunk != null;
  }

  public RootChunk getRootChunk() {
    return rootChunk;
  }

  public ParameterSpec setRootChunk(RootChunk rootChunk) {
    this.rootChunk = rootChunk;
    return this;
  }


  public boolean isSound() {
    return sound != null;
  }

  public Sound getSound() {
    return sound;
  }

  public ParameterSpec setSound(Sound sound) {
    this.sound = sound;
    return this;
  }

  public boolean isDistance() {
    return distance != null;
  }

  public Distance getDistance() {
    return distance;
  }

  public ParameterSpec setDistance(Distance distance) {
    this.distance = distance;
    return this;
  }

  @Override
  public String toString() {
    return toJSON().toString(4); // Pretty format
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ParameterSpec that = (ParameterSpec)o;
    // currentValue is excluded, so two specs differing only in current value are equal; hashCode
    // excludes it too, keeping the two consistent.
    return units == that.units
        && Objects.equals(minimum, that.minimum)
        && Objects.equals(maximum, that.maximum)
        && Objects.equals(pattern, that.pattern)
        && Objects.equals(rootChunk, that.rootChunk)
        && Objects.equals(sound, that.sound)
        && Objects.equals(distance, that.distance);
  }

  @Override
  public int hashCode() {
    return Objects.hash(units, minimum, maximum, pattern, rootChunk, distance, sound);
  }

}
