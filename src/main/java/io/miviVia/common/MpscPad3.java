package io.miviVia.common;

/**
 * Abstract base class providing padding after consumer fields.
 * This final padding ensures the consumer fields don't share a cache line
 * with other objects in the queue.
 */
abstract class MpscPad3 extends MpscConsumerFields {
	// Padding to prevent false sharing with other objects
	long p20, p21, p22, p23, p24, p25, p26;
}
