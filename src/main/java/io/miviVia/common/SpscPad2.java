package io.miviVia.common;

/** Pad between producer fields and consumer fields. */
abstract class SpscPad2     extends SpscProducerFields { long p10, p11, p12, p13, p14, p15, p16; }
