/*
 * Lists the discovery notifications: replicator and MCP connects, disconnects and discoveries,
 * plus network state changes, failures, pauses and shutdown.
 */
package io.miviVia.networking;

public enum DiscoveryEvent {

	replicatorDisconnected,
	replicatorConnected,
	replicatorDiscovered,
	timeout,
	offLine,
	onLine,
	shutdown,
	noRecommendedReplicator,
	connectionFailed,
	salutationFailed,
	mcpDisconnected,
	mcpConnected,
	mcpDiscovered,
	pauseDiscovery,
	tagsChanged,
	signetChanged,
	noAddresses;
}
