/*
 * Holds one actuator command: an actuator type, an optional parameter spec, a priority, a list of
 * target endpoints and a sync time. toJSON writes these under the single-letter keys declared
 * below, and fromJSON reads them back, filling only the fields whose keys are present. The typed
 * value getters all read through the parameter spec. isAppliesTo treats an empty target list as
 * matching every endpoint.
 */
package io.miviVia.thing;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ActuatorCommand {
   private static final String ACTUATOR_TYPE = "a";
   private static final String PARAMETER_SPEC = "b";
   private static final String PRIORITY = "c";
   private static final String APPLIES_TO = "d";
   private static final String SYNC_TIME = "e";

   @Field(
         key = ACTUATOR_TYPE,
         description = "Actuator type",
         example = "unknown"
   )
   public ActuatorType actuatorType;

   @Field(
         key = PARAMETER_SPEC,
         description = "Parameter spec"
   )
   public ParameterSpec parameterSpec;

   @Field(
         key = PRIORITY,
         example = "123",
         description = "Priority"
   )
   public int priority;

   @Field(
         key = APPLIES_TO,
         description = "Applies to"
   )
   public final List<EndpointID> appliesTo = new ArrayList<>();

   @Field(
         key = SYNC_TIME,
         example = "123",
         description = "Sync time"
   )
   public long syncTime;

   //=========================
   // constructors

   private ActuatorCommand() {
   }

   /**
    * The given list is copied into this object's own list, so later changes to the caller's list
    * have no effect here; null leaves the list empty, which isAppliesTo treats as applying to all
    * endpoints.
    */
   public ActuatorCommand(ActuatorType actuatorType, ParameterSpec parameterSpec, int priority, List<EndpointID> appliesTo, long syncTime) {
      this.actuatorType = actuatorType;
      this.parameterSpec = parameterSpec;
      this.priority = priority;
      if (appliesTo != null) {
         this.appliesTo.addAll(appliesTo);
      }
      this.syncTime = syncTime;
   }

   public JSONObject toJSON() {
      JSONObject result = new JSONObject();
      // The type is stored by its enum constant name so that fromJSON can map it back with
      // valueOf.
      result.put(ACTUATOR_TYPE, actuatorType.name());
      if (parameterSpec != null) {
         result.put(PARAMETER_SPEC, parameterSpec.toJSON());
      }
      result.put(PRIORITY, priority);
      // An empty target list is left out; when reading, a missing key leaves the list empty, which
      // has the same meaning.
      if (!appliesTo.isEmpty()) {
         JSONArray array = new JSONArray();
         appliesTo.forEach(endpointID -> array.put(endpointID.toString()));
         result.put(APPLIES_TO, array);
      }
      result.put(SYNC_TIME, syncTime);

      return result;
   }

   /**
    * Only keys present in the JSON are visited and unknown keys are ignored, so missing fields
    * keep their defaults: null type and spec, priority 0, sync time 0 and no targets.
    */
   public static ActuatorCommand fromJSON(JSONObject json) {
      ActuatorCommand result = new ActuatorCommand();

      json.keySet().forEach(key -> {
         switch (key) {
            case ACTUATOR_TYPE -> {
               try {
                  // A name that matches no constant makes valueOf throw, and the catch falls back
                  // to unknown instead of failing the whole parse.
                  result.actuatorType = ActuatorType.valueOf(json.getString(key));
               } catch (Exception ex) {
                  result.actuatorType = ActuatorType.unknown;
               }
            }

            case PARAMETER_SPEC -> {
               result.parameterSpec = ParameterSpec.fromJSON(json.getJSONObject(key));
            }

            case PRIORITY -> {
               result.priority = json.getInt(key);
            }

            case APPLIES_TO -> {
               JSONArray array = json.getJSONArray(key);
               for (int i = 0; i < array.length(); i++) {
                  result.appliesTo.add(EndpointID.fromString(array.getString(i)));
               }
            }

            case SYNC_TIME -> {
               result.syncTime = json.getLong(key);
            }
         }
      });

      return result;
   }

   //================================
   // applies to

   public boolean isAppliesTo(EndpointID endpointID) {
      // A null endpoint and an empty target list both count as a match; otherwise the check is
      // list membership, so with targets [A, B] a query for C returns false.
      if (endpointID == null) {
         return true;
      }

      if (appliesTo.isEmpty()) {
         return true;
      }

      return appliesTo.contains(endpointID);
   }

   public ActuatorCommand addAppliesTo(EndpointID endpointID) {
      appliesTo.add(endpointID);
      return this;
   }

   /**
    * The final list is cleared and refilled rather than replaced, and the caller's list is not
    * kept.
    */
   public ActuatorCommand setAppliesTo(List<EndpointID> endpointIDs) {
      appliesTo.clear();
      appliesTo.addAll(endpointIDs);
      return this;
   }

   /**
    * A copy is returned, so targets change only through addAppliesTo or setAppliesTo.
    */
   public List<EndpointID> getAppliesTo() {
      return new ArrayList<>(appliesTo);
   }

   //=======================
   // accessors

   public ActuatorType getActuatorType() {
      return actuatorType;
   }

   public ActuatorCommand setActuatorType(ActuatorType actuatorType) {
      this.actuatorType = actuatorType;
      return this;
   }

   public boolean isParameterSpec() {
      return parameterSpec != null;
   }

   /**
    * Returns false when there is no parameter spec, so callers can test this before calling
    * getCurrentValue, which dereferences the spec.
    */
   public boolean isCurrentValue() {
      if (isParameterSpec()) {
         return parameterSpec.isCurrentValue();
      }
      return false;
   }

   public String getCurrentValue() {
      return parameterSpec.getCurrentValue();
   }

   //==========================
   // methods to return value

   public long getLongValue() throws NumberFormatException {
      // These getters forward to the parameter spec and need one to be set; a value that cannot be
      // parsed comes out as the declared NumberFormatException.
      return parameterSpec.getLongValue();
   }

   public int getIntValue() throws NumberFormatException {
      return parameterSpec.getIntValue();
   }

   public double getDoubleValue() throws NumberFormatException {
      return parameterSpec.getDoubleValue();
   }

   public boolean getBooleanValue() throws NumberFormatException {
      return parameterSpec.getBooleanValue();
   }

   public ActuatorCommand setParameterSpec(ParameterSpec parameterSpec) {
      this.parameterSpec = parameterSpec;
      return this;
   }

   public int getPriority() {
      return priority;
   }

   public ActuatorCommand setPriority(int priority) {
      this.priority = priority;
      return this;
   }

   public long getSyncTime() {
      return syncTime;
   }

   public ActuatorCommand setSyncTime(long syncTime) {
      this.syncTime = syncTime;
      return this;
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
      ActuatorCommand that = (ActuatorCommand) o;
      // Equality and hashCode use only the type and priority, so commands that differ in
      // parameters, targets or sync time compare equal.
      return priority == that.priority && actuatorType == that.actuatorType;
   }

   @Override
   public int hashCode() {
      return Objects.hash(actuatorType, priority);
   }
}
