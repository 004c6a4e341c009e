package io.miviVia.common;

/**
 * Up times in milliseconds: of the MiviVia runtime and of the operating system.
 */
public record UpTime(long miviViaUpTime, long systemUpTime) {
}
