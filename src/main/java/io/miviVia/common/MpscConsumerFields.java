package io.miviVia.common;

/**
 * Abstract base class containing the consumer index field.
 * This field is only written by the single consumer thread.
 */
abstract class MpscConsumerFields extends MpscPad2 {
	// Single-writer field - no volatile needed
	long consumerIndex;
}
