/*
 * Pairs an actuator type with an optional parameter spec and converts the pair to and from a JSON
 * object keyed "a" and "c". fromJSON reads these two fixed keys directly, so every parsed spec
 * ends up with a non-null type, and a parameter spec only when its key is present.
 */
package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * This is an actuator command spec
 */
public final class ActuatorCommandSpec {
   private static final String ACTUATOR_TYPE = "a";
   private static final String PARAMETER_SPEC = "c";

   @Field(
         key = ACTUATOR_TYPE,
         description = "Actuator type",
         example = "unknown"
   )
   private ActuatorType actuatorType;

   @Field(
         key = PARAMETER_SPEC,
         description = "Parameter spec"
   )
   private ParameterSpec parameterSpec;

   //===================================
   // json

   public JSONObject toJSON() {
      JSONObject result = new JSONObject();
      result.put(ACTUATOR_TYPE, actuatorType.name());
      if (parameterSpec != null) {
         result.put(PARAMETER_SPEC, parameterSpec.toJSON());
      }

      return result;
   }

   public static ActuatorCommandSpec fromJSON(JSONObject json) {
      ActuatorCommandSpec result = new ActuatorCommandSpec();

      try {
         // valueOf either returns a constant or throws, and the catch supplies unknown, so a
         // parsed spec's type is never null.
         result.actuatorType = ActuatorType.valueOf(json.getString(ACTUATOR_TYPE));
      } catch (Exception ex) {
         result.actuatorType = ActuatorType.unknown;   // missing or unrecognised type
      }
      // Reading the key only when it is present keeps an absent spec as null, matching toJSON,
      // which leaves the key out for a null spec, so the object survives a round trip.
      if (json.containsKey(PARAMETER_SPEC)) {
         result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(PARAMETER_SPEC));
      }
      return result;
   }

   //===============================
   // accessors

   public ActuatorCommandSpec setActuatorType(ActuatorType actuatorType) {
      this.actuatorType = actuatorType;
      return this;
   }

   public ActuatorType getActuatorType() {
      return actuatorType;
   }

   public ActuatorCommandSpec setParameterSpec(ParameterSpec parameterSpec) {
      this.parameterSpec = parameterSpec;
      return this;
   }

   public ParameterSpec getParameterSpec() {
      return parameterSpec;
   }

   //============================
   // methods

   @Override
   public String toString() {
      return toJSON().toString(4);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ActuatorCommandSpec that = (ActuatorCommandSpec) o;
      // Both the type and the parameter spec are compared, and hashCode combines the same two
      // fields, so equal specs hash alike.
      return actuatorType.equals(that.actuatorType) && Objects.equals(parameterSpec, that.parameterSpec);
   }

   @Override
   public int hashCode() {
      return Objects.hash(actuatorType, parameterSpec);
   }
}
