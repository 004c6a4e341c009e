/*
 * Holds a SensorType together with its ParameterSpec, a priority and a sync time, and converts
 * this record to and from a JSON object with single-letter keys. fromJSON builds the record
 * through the private no-arg constructor and fills fields key by key, handing the nested object to
 * ParameterSpec.fromJSON. toJSON does the reverse, handing the nested object to
 * ParameterSpec.toJSON. Setters return the instance so calls can be chained.
 */
package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

/**
 * A sensor value: a sensor type with its {@link ParameterSpec}, priority and sync time.
 */
public final class SensorValue {

  // JSON field keys
  private static final String PARAMETER_SPEC = "a";
  private static final String SENSOR_TYPE = "b";
  private static final String PRIORITY = "c";
  private static final String SYNC_TIME = "d";

  @Field(key = PARAMETER_SPEC, description = "Parameter spec")
  public ParameterSpec parameterSpec;

  @Field(key = SENSOR_TYPE, description = "Sensor type", example = "unknown")
  public SensorType sensorType;

  /**
   * Priority of the sensor value.
   */
  @Field(key = PRIORITY, example = "123", description = "Priority")
  public int priority;

  /**
   * Sync time of the sensor value.
   */
  @Field(key = SYNC_TIME, description = "Sync time", example = "123")
  public long syncTime;

  // Used for JSON deserialization.
  private SensorValue() { }

  public SensorValue(
      SensorType sensorType,
      ParameterSpec parameterSpec,
      int priority,
      long syncTime) {
    this.sensorType = sensorType;
    this.parameterSpec = parameterSpec;
    this.priority = priority;
    this.syncTime = syncTime;
  }

  /**
   * JSON serialization.
   * @return JSON
   */
  public JSONObject toJSON() {
    var result = new JSONObject();
    // Every key is always written, so parameterSpec and sensorType must be non-null here. A zero
    // priority or syncTime is still emitted, unlike ParameterSpec, which leaves out fields that
    // hold their defaults.
    result.put(PARAMETER_SPEC, parameterSpec.toJSON());
    result.put(SENSOR_TYPE, sensorType.name());
    result.put(PRIORITY, priority);
    result.put(SYNC_TIME, syncTime);
    return result;
  }

  /**
   * JSON deserialization.
   * @param json JSON
   * @return A new instance
   */
  public static SensorValue fromJSON(JSONObject json) {
    // Keys missing from the input keep the defaults from the private constructor: null
    // parameterSpec and sensorType, and zero priority and syncTime. Keys the switch does not list
    // fall through and are ignored.
    var result = new SensorValue();
    json.keySet().forEach(key -> {
      switch (key) {
        case PARAMETER_SPEC: result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(key)); break;
        case SENSOR_TYPE:
          // If the name is not declared by SensorType, valueOf throws. The catch maps that case to
          // SensorType.unknown so the whole parse does not fail.
          try {
            result.sensorType = SensorType.valueOf(json.getString(key));
          } catch (Exception ex) {
            result.sensorType = SensorType.unknown;
          }
          break;
        case PRIORITY: result.priority = json.getInt(key); break;
        case SYNC_TIME: result.syncTime = json.getLong(key); break;
      }
    });
    return result;
  }

  public ParameterSpec getParameterSpec() {
    return parameterSpec;
  }

  public SensorValue setParameterSpec(ParameterSpec parameterSpec) {
    this.parameterSpec = parameterSpec;
    return this;
  }

  public SensorType getSensorType() {
    return sensorType;
  }

  public SensorValue setSensorType(SensorType sensorType) {
    this.sensorType = sensorType;
    return this;
  }

  public int getPriority() {
    return priority;
  }

  public SensorValue setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public long getSyncTime() {
    return syncTime;
  }

  public SensorValue setSyncTime(long syncTime) {
    this.syncTime = syncTime;
    return this;
  }

  @Override
  public String toString() {
    return toJSON().toString(0);
  }
}
