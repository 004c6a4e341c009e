/*
 * Three control commands for a real time stream: active, park, reject.
 */
package io.miviVia.conversation;

public enum RTSControlCommand {
  active,
  park,
  reject
}
