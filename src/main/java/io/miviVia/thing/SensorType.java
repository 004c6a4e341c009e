package io.miviVia.thing;

import java.util.List;

/**
 * This is a predefined sensor type. Stored by name(), so constants must not be renamed; an
 * unknown name is read as unknown.
 */
public enum SensorType {
   unknown,
   log,              // log events sent to the core
   cohort,           // cohort information sent to the core
   content;          // content tracking sent to the core

   /**
    * The sensor types the core may assign to a human endpoint.
    */
   public static final List<SensorType> CORE_SENSOR_TYPES = List.of(log, cohort, content);

   /**
    * The sensor types the core may assign to its own infrastructure (replicator, MCP, directory).
    */
   public static final List<SensorType> CORE_ONLY_SENSOR_TYPES = List.of(log);

   /**
    * @return true if the given type is a core sensor type
    */
   public static boolean isCoreSensor(SensorType sensorType) {
      // A null argument throws NullPointerException, because List.of lists reject null lookups.
      // unknown returns false.
      return CORE_SENSOR_TYPES.contains(sensorType);
   }
}
