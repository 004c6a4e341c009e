/*
 * Checks that AddressConverter maps an EndpointID to a /32 IPv4 host address the same way every
 * time, inside HYPER_NET_RANGE, and to distinct addresses for IDs that differ in their low bits.
 */
package io.miviVia.hyperSpace.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inet.ipaddr.ipv4.IPv4Address;
import io.miviVia.endpoint.EndpointID;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AddressConverterTest {
    @Test
    void mappingIsFixedSoEveryAgentComputesTheSameAddress() {
        assertEquals("100.64.0.1/32", AddressConverter.endpointIDToIPV4Address(EndpointID.fromString("00000000-0000-4000-8000-000000000001")).toString());
        assertEquals("100.127.255.255/32", AddressConverter.endpointIDToIPV4Address(EndpointID.fromString("ffffffff-ffff-4fff-bfff-ffffffffffff")).toString());
        EndpointID endpointID = new EndpointID();
        // Parsing the ID's own string must give the same address.
        assertEquals(AddressConverter.endpointIDToIPV4Address(endpointID),
                AddressConverter.endpointIDToIPV4Address(EndpointID.fromString(endpointID.toString())));
    }

    @Test
    void addressesAreHostsInTheHyperNetRange() {
        for (int i = 0; i < 1000; i++) {
            IPv4Address address = AddressConverter.endpointIDToIPV4Address(new EndpointID());
            assertTrue(AddressConverter.HYPER_NET_RANGE.contains(address), address.toString());
            assertEquals(32, address.getNetworkPrefixLength());
        }
    }

    @Test
    void idsThatDifferInTheHostBitsGetDistinctAddresses() {
        Set<IPv4Address> addresses = new HashSet<>();
        for (int i = 0; i < 1 << 12; i++) {
            String uuid = String.format("12345678-9abc-4def-8000-0000%08x", i * 1023);
            addresses.add(AddressConverter.endpointIDToIPV4Address(EndpointID.fromString(uuid)));
        }
        assertEquals(1 << 12, addresses.size());
    }
}
