package io.miviVia.thing;

/**
 * This is a predefined actuator type
 */
public enum ActuatorType {
   //====================================
   // Types

   unknown,          // some error
   /**
    * The constant names are the serialized values through name() and valueOf, so renaming one
    * breaks parsing of stored commands, which then map to unknown.
    */
   light,            // a light or light array
   temperature,      // sets the temperature
   lock,             // something like a safe lock, or door lock that signals to wake up and run
   emergency,        // causes emergency lights to go on and cause an alarm to go off
   discovery,        // used the discover individual endpoint IDs on client side
   digitalOutput,    // this sends a 1/0 instruction to a set of digital output pins
   voltageOutput,    // this defines the voltage levels on output pins
   motorController,  // a controller for motors that provides H-Bridge like control for pulse width & control pulses
   relay,
   meter,            // we are getting a meter reading
   ;
}
