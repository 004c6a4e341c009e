package io.miviVia.common;

/** Holds the producer-owned index and its cached limit, after the leading padding. */
abstract class SpscProducerFields extends SpscPad1 {
    /**
     * Published with setRelease through PRODUCER_INDEX; the producer thread itself reads it
     * plainly.
     */
    long producerIndex = 0L;
    /**
     * Exclusive upper bound for {@code producerIndex}, derived from the last-observed consumer position.
     * Refreshed from {@code consumerIndex} only when the producer would otherwise stall.
     * Plain (non-volatile) field — only the producer thread reads or writes it.
     */
    long producerLimit = 0L;
}
