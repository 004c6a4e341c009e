/*
 * Three scene states: active, inactive and unknown, without behaviour.
 */
package io.miviVia.conversation;

public enum SceneState {
  active,
  inactive,
  unknown
}
