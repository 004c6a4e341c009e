package io.miviVia.conversation;

import io.miviVia.common.ChangeType;

/**
 * Told of every change to a node of my vault file system.
 */
public interface VaultFileSystemChangeListener {

  void vaultFileSystemChanged(VaultNode vaultNode, ChangeType changeType);
}
