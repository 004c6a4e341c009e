package io.miviVia.common;

/**
 * Abstract base class providing padding before producer fields.
 * The padding ensures that producer fields don't share a cache line
 * with other fields, preventing false sharing.
 */
abstract class MpscPad1 {
	// Padding to prevent false sharing between producer and consumer fields
	long p00, p01, p02, p03, p04, p05, p06;
}
