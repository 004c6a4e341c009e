package io.miviVia.common;

/**
 * Abstract base class providing padding before consumer fields.
 * The padding ensures that consumer fields don't share a cache line
 * with other fields, preventing false sharing.
 */
abstract class MpscPad2 extends MpscProducerFields {
	// Padding to prevent false sharing between producer and consumer fields
	long p10, p11, p12, p13, p14, p15, p16;
}
