package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import inet.ipaddr.IPAddressString;

import org.junit.jupiter.api.Test;

class JsonOutputMapperTest {
    @Test
    void anAddressThatIteratesOverItselfBecomesItsText() {
        // showConduits answers with IPAddress values, each an Iterable whose only element is itself
        assertEquals("100.64.0.1/32", JsonOutputMapper.toJsonValue(new IPAddressString("100.64.0.1/32").getAddress()));
    }
}
