/*
 * Writes a small location database in the binary layout IPToLocation reads, once, into a temporary
 * directory, then checks lookups against it. writeBinFile lays out a header, an IPv4 table, an
 * IPv6 table, length-prefixed country strings and an IPv4 index, and rowOf fills the index from
 * the same IPV4_FROM bounds the rows use. Only row 1 of each table has a country and coordinates,
 * so each test address lies inside that range or on one of its borders.
 */
package io.miviVia.networking.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPToLocationTest {
    // DB5 layout: IPv4 table (with index) at 64, IPv6 table (no index) at 160, strings at 304,
    // IPv4 index at 312. Three ranges per table plus a closing row.
    private static final long[] IPV4_FROM = {0L, 0x01000000L, 0x02000000L, 0xffffffffL};
    /**
     * Row 1 spans 2001:db8:: up to 2001:db9::, and the last entry closes the table as the IPv4 one
     * does.
     */
    private static final String[] IPV6_FROM = {"::", "2001:db8::", "2001:db9::", "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"};
    /**
     * Offsets of the strings: each is a length byte then its characters, so 304 takes 2 bytes, 306
     * and 309 take 3, ending at 312 where the index begins.
     */
    private static final int UNASSIGNED = 304, US = 306, DE = 309;

    @TempDir
    static Path dir;
    static String binFile;

    @BeforeAll
    static void writeBinFile() throws IOException {
        // 312 bytes of header, tables and strings, then 65536 index entries of 8 bytes, 524,600
        // bytes in all.
        ByteBuffer b = ByteBuffer.allocate(312 + 65536 * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 5).put(1, (byte) 6);
        // The table offsets written here (65, 161, 313) are each one above the position the rows
        // are actually written at.
        b.putInt(5, 3).putInt(9, 65).putInt(13, 3).putInt(17, 161).putInt(21, 313).putInt(25, 0);
        for (int i = 0; i < 4; i++) {
            // IPv4 rows are 24 bytes: start address at 0, string offset at 4, latitude at 16,
            // longitude at 20.
            int row = 64 + i * 24;
            // IPV4_FROM holds longs because 0xffffffff does not fit a signed int; the cast keeps
            // the same 32 bits.
            b.putInt(row, (int) IPV4_FROM[i]);
            b.putInt(row + 4, i == 1 ? US : UNASSIGNED);
            b.putFloat(row + 16, i == 1 ? 37.5f : 0f).putFloat(row + 20, i == 1 ? -122.25f : 0f);
        }
        for (int i = 0; i < 4; i++) {
            // IPv6 rows are 36 bytes: the 16-byte start address, string offset at 16, latitude at
            // 28, longitude at 32.
            int row = 160 + i * 36;
            byte[] from = InetAddress.ofLiteral(IPV6_FROM[i]).getAddress();
            for (int k = 0; k < 16; k++) {
                // Reverses the big-endian bytes from InetAddress so the address is stored least
                // significant byte first, like every other value in the buffer.
                b.put(row + k, from[15 - k]);
            }
            b.putInt(row + 16, i == 1 ? DE : UNASSIGNED);
            b.putFloat(row + 28, i == 1 ? 52.5f : 0f).putFloat(row + 32, i == 1 ? 13.25f : 0f);
        }
        b.put(UNASSIGNED, new byte[]{1, '-'}).put(US, new byte[]{2, 'U', 'S'}).put(DE, new byte[]{2, 'D', 'E'});
        for (int bucket = 0; bucket < 65536; bucket++) {
            long start = (long) bucket << 16;
            b.putInt(312 + bucket * 8, rowOf(start)).putInt(312 + bucket * 8 + 4, rowOf(start | 0xffff));
        }
        binFile = dir.resolve("test.BIN").toString();
        Files.write(Path.of(binFile), b.array());
    }

    /**
     * Walks up while the next row starts at or below ip, stopping at 2 so the closing row is never
     * an index target; 0xffff0000 gives 2, 0x0100ffff gives 1.
     */
    private static int rowOf(long ip) {
        int row = 0;
        while (row < 2 && IPV4_FROM[row + 1] <= ip) {
            row++;
        }
        return row;
    }

    @Test
    void ipv4AddressInAssignedRangeGivesItsCoordinates() throws IOException {
        IPToLocation ipToLocation = new IPToLocation();
        ipToLocation.open(binFile, true);
        IPResult result = ipToLocation.getLocation("1.2.3.4");
        assertTrue(result.isValid());
        assertEquals(37.5f, result.latitude);
        assertEquals(-122.25f, result.longitude);
        // Last address of the assigned range, one below the next row's start.
        assertTrue(ipToLocation.getLocation("1.255.255.255").isValid());
    }

    @Test
    void ipv6AddressIsFoundInMemoryMappedFile() throws IOException {
        IPToLocation ipToLocation = new IPToLocation();
        ipToLocation.open(binFile, false);
        IPResult result = ipToLocation.getLocation("2001:db8::1");
        assertTrue(result.isValid());
        assertEquals(52.5f, result.latitude);
        assertEquals(13.25f, result.longitude);
    }

    @Test
    void unassignedRangeOrNonLiteralIsInvalid() throws IOException {
        IPToLocation ipToLocation = new IPToLocation();
        ipToLocation.open(binFile, true);
        // Falls in bucket 0x00ff, whose index entry points at row 0 only.
        assertFalse(ipToLocation.getLocation("0.255.0.1").isValid());
        // First address of row 2, so row 1's upper bound must be exclusive.
        assertFalse(ipToLocation.getLocation("2.0.0.0").isValid());
        assertFalse(ipToLocation.getLocation("2001:db9::1").isValid());
        assertFalse(ipToLocation.getLocation("not an address").isValid());
    }
}
