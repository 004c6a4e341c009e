package io.miviVia.conversation;

/**
 * Kind of conversation. Stored by name(), so constants must not be renamed.
 */
public enum ConversationType {
  /**
   * Each name, case included, is the value kept in storage.
   */
  messaging,
  starDrop,
  post,
  community,
  jumpGate,
  loadBalancer,
  settings,
  vaultFileSystem,
  scif,
  dashboard,
  scene,
  scheduledScene,
  unknown
}
