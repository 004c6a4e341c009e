package io.miviVia.common;

/** Trailing padding — prevents false sharing with whatever follows this object on the heap. */
abstract class SpscPad3     extends SpscConsumerFields { long p20, p21, p22, p23, p24, p25, p26; }
