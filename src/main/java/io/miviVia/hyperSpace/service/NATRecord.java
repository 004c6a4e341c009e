package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;

import io.miviVia.MiviVia;

import java.util.concurrent.TimeUnit;

/**
 * One origin-NAT translation: the original destination address a reply must be given back, and the
 * conduit it went out on. A record expires when it has not been touched for NAT_RECORD_TIMEOUT.
 */
public final class NATRecord {
    /**
     * Five minutes in milliseconds, the same unit touch adds to the current time.
     */
    static final long NAT_RECORD_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    public final IPAddress ipAddress;
    public final byte[] ipAddressByteArray;
    public final int ipAddressByteArrayLength;
    public final boolean isICMP;
    public final HyperSpaceConduit hyperSpaceConduit;
    /**
     * Volatile so an expiry written by touch on one thread is seen by isExpired on another thread
     * without a lock.
     */
    public volatile long expires;

    public NATRecord(HyperSpaceConduit hyperSpaceConduit, IPAddress ipAddress, boolean isICMP) {
        this.hyperSpaceConduit = hyperSpaceConduit;
        this.ipAddress = ipAddress;
        this.ipAddressByteArray = ipAddress.getBytes();
        this.ipAddressByteArrayLength = ipAddressByteArray.length;
        this.isICMP = isICMP;
        touch();
    }

    public boolean isExpired(long nowMillis) {
        // Strictly greater: touched at 1,000 ms gives expires 301,000, still live at 301,000 and
        // expired from 301,001.
        return nowMillis > expires;
    }

    public void touch() {
        expires = MiviVia.getSystemCurrentTimeMillis() + NAT_RECORD_TIMEOUT;
    }
}
