package io.miviVia.common;

/** Leading padding — prevents false sharing with whatever precedes this object on the heap. */
abstract class SpscPad1     { long p00, p01, p02, p03, p04, p05, p06; }
