package io.miviVia.security;

/**
 * Steps reported through ZeroizationListener.zeroizationUpdate. Ordinals follow declaration order,
 * so reordering constants changes any ordinal-based use.
 */
public enum ZeroizationHint
{
	/** Your procedure has started. */
	started /** Your procedure is complete. */
	, finished /** Your procedure has zeroized the endpoints database. */
	, endpointsZeroized /** Your procedure has zeroized the conversations database. */
	, conversationsZeroized /** Your procedure has zeroized the messages database. */
	, messagesZeroized /** Your procedure has zeroized the secure file system. */
	, secureFileSystemZeroized
	/** Your procedure has deleted the vault. */
	, vaultDeleted /** Your procedure has passed the zeroization message to the core. */
	, zeroizationSentToCore /** Your procedure has passed the zeroization message to the federation. */
	, zeroizationSentToFederation
}
