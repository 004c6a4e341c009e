package io.miviVia.common;

/** Holds the consumer-owned index. */
abstract class SpscConsumerFields extends SpscPad2 { long consumerIndex = 0L; }
