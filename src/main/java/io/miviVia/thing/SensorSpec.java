package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * A sensor specification: the sensor type, its parameter specification
 * and an optional write token.
 *
 * <h4>JSON Representation</h4>
 * <pre>{@code
 * {
 *   "a": string,              // Sensor type
 *   "b": {...},               // Parameter spec (optional)
 *   "c": string               // Write token (optional)
 * }
 * }</pre>
 *
 * @see SensorValue
 * @see ParameterSpec
 */
public final class SensorSpec {

  // JSON field keys
  private static final String SENSOR_TYPE = "a";
  private static final String PARAMETER_SPEC = "b";
  private static final String WRITE_TOKEN = "c";

  @Field(key = SENSOR_TYPE, description = "Sensor type", example = "unknown")
  public SensorType sensorType;

  @Field(key = PARAMETER_SPEC, description = "Parameter spec")
  public ParameterSpec parameterSpec;

  /**
   * A token required for writing to the sensor.
   */
  @Field(key = WRITE_TOKEN, description = "Write token")
  public String writeToken;


  // Used for JSON deserialization.
  public SensorSpec() { }

  public SensorSpec(SensorType sensorType, ParameterSpec parameterSpec) {
    this.sensorType = sensorType;
    this.parameterSpec = parameterSpec;
  }

  public SensorSpec(SensorType sensorType, ParameterSpec parameterSpec, String writeToken) {
    this.sensorType = sensorType;
    this.parameterSpec = parameterSpec;
    this.writeToken = writeToken;
  }

  public SensorSpec setSensorType(SensorType sensorType) {
    this.sensorType = sensorType;
    return this;
  }

  public SensorSpec setParameterSpec(ParameterSpec parameterSpec) {
    this.parameterSpec = parameterSpec;
    return this;
  }

  public SensorSpec setWriteToken(String writeToken) {
    this.writeToken = writeToken;
    return this;
  }

  /**
   * @return {@code true} if the sensor type is a core sensor and a write token is set.
   */
  public boolean isValidCoreSensor() {
    // Both conditions are required: a core sensor type without a write token is not valid.
    return SensorType.cohort.isCoreSensor(sensorType) && writeToken != null;
  }


  /**
   * JSON serialization.
   * @return JSON
   */
  public JSONObject toJSON() {
    var result = new JSONObject();
    // sensorType is written unconditionally, so a spec without a sensor type throws
    // NullPointerException here.
    result.put(SENSOR_TYPE, sensorType.name());
    if (parameterSpec != null)
      result.put(PARAMETER_SPEC, parameterSpec.toJSON());
    if (writeToken != null)
      result.put(WRITE_TOKEN, writeToken);
    return result;
  }

  /**
   * JSON deserialization.
   * @param json JSON
   * @return A new instance
   */
  public static SensorSpec fromJSON(JSONObject json) {
    var result = new SensorSpec();
    json.keySet().forEach(key -> {
      switch (key) {
        case SENSOR_TYPE:
          try {
            // Any unreadable or unknown type name maps to unknown instead of failing, unlike
            // ParameterSpec units.
            result.setSensorType(SensorType.valueOf(json.getString(key)));
          } catch (Exception ex) {
           result.setSensorType(SensorType.unknown);
          }
          break;
        case PARAMETER_SPEC:
          result.setParameterSpec(ParameterSpec.fromJSON(json.getJSONObject(key)));
          break;
        case WRITE_TOKEN: result.writeToken = json.getString(key); break;
      }
    });
    return result;
  }

  @Override
  public String toString() {
    // Indent factor 0 gives compact single-line output.
    return toJSON().toString(0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SensorSpec that = (SensorSpec)o;
    return sensorType == that.sensorType
        && Objects.equals(parameterSpec, that.parameterSpec)
        && Objects.equals(writeToken, that.writeToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sensorType, parameterSpec, writeToken);
  }
}
