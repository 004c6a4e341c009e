package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddressString;
import inet.ipaddr.ipv4.IPv4Address;

import io.miviVia.endpoint.EndpointID;

/**
 * Maps an endpoint ID to its HyperNet IPv4 host address. Every agent computes the addresses of its
 * peers with this mapping, so it must never change: the low 22 bits of the ID's UUID become the
 * host part of the HyperNet range 100.64.0.0/10 (the shared address space of RFC 6598, which does
 * not clash with private LAN ranges). The result carries a /32 host prefix.
 */
public final class AddressConverter {
    public static final IPv4Address HYPER_NET_RANGE = new IPAddressString("100.64.0.0/10").getAddress().toIPv4();
    /**
     * 22 for the /10 range.
     */
    private static final int HOST_BITS = 32 - HYPER_NET_RANGE.getNetworkPrefixLength();

    private AddressConverter() {
    }

    public static IPv4Address endpointIDToIPV4Address(EndpointID endpointID) {
        // The mask keeps the low 22 bits, so the value fits in an int. Example: low bits 0x400005
        // give host 5, address 100.64.0.5.
        int hostPart = (int) (endpointID.uuid.getLeastSignificantBits() & ((1L << HOST_BITS) - 1));
        // OR is enough because the host bits of the range's lower address are all zero.
        return new IPv4Address(HYPER_NET_RANGE.getLower().intValue() | hostPart, 32);
    }
}
