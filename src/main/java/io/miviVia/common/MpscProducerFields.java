package io.miviVia.common;

/**
 * Abstract base class containing the producer index field.
 * Separated from consumer fields to prevent false sharing.
 */
abstract class MpscProducerFields extends MpscPad1 {
	// Producer index - accessed by multiple producer threads
	long producerIndex;
}
