package io.miviVia.networking.location;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reader of an IP2Location BIN file (for example DB5, country-region-city-latitude-longitude).
 * <p>
 * The layout is little-endian. The header holds the database type and column count (bytes 0 and
 * 1), then at offsets 5, 9, 13, 17, 21 and 25 the IPv4 row count, IPv4 table base, IPv6 row count,
 * IPv6 table base, IPv4 index base and IPv6 index base. Bases are 1-based file positions; an index
 * base of 0 means no index. A table row is the range start (4 bytes for IPv4, 16 for IPv6)
 * followed by 4-byte columns; a range ends where the next row starts. Column 2 points (0-based) at
 * the country code, stored as a length byte and the characters, "-" for unassigned ranges; columns
 * 5 and 6 hold latitude and longitude as floats. An index has 65536 entries of two row numbers
 * (low, high), one per value of the address' first 16 bits.
 */
public final class IPToLocation {

    private static final int COUNTRY_COLUMN = 2;
    private static final int LATITUDE_COLUMN = 5;
    private static final int LONGITUDE_COLUMN = 6;

    private ByteBuffer buffer;
    private int dbType;
    private int dbColumns;
    private long ipv4Count, ipv4Base, ipv6Count, ipv6Base, ipv4IndexBase, ipv6IndexBase;

    /**
     * @param path           the BIN file
     * @param loadIntoMemory true to read the whole file into memory, false to memory-map it
     */
    public void open(String path, boolean loadIntoMemory) throws IOException {
        ByteBuffer data;
        if (loadIntoMemory) {
            data = ByteBuffer.wrap(Files.readAllBytes(Path.of(path)));
        } else {
            // A mapped buffer stays usable after its channel is closed, so the file can be closed
            // as soon as it is mapped.
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                data = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            }
        }
        data.order(ByteOrder.LITTLE_ENDIAN);
        // The last header field is read at offset 25 and is 4 bytes long, so a header needs bytes
        // 0 to 28.
        if (data.limit() < 29) {
            throw new IOException("Not an IP2Location BIN file: " + path);
        }
        dbType = data.get(0) & 0xff;
        dbColumns = data.get(1) & 0xff;
        // Header fields are unsigned 32-bit values, so values of 2^31 or more stay positive here.
        ipv4Count = Integer.toUnsignedLong(data.getInt(5));
        ipv4Base = Integer.toUnsignedLong(data.getInt(9));
        ipv6Count = Integer.toUnsignedLong(data.getInt(13));
        ipv6Base = Integer.toUnsignedLong(data.getInt(17));
        ipv4IndexBase = Integer.toUnsignedLong(data.getInt(21));
        ipv6IndexBase = Integer.toUnsignedLong(data.getInt(25));
        buffer = data;
    }

    public void close() {
        buffer = null;
    }

    /**
     * @param ip an IPv4 or IPv6 address literal
     * @return the location, invalid when the address is not a literal, not in the file, in an
     * unassigned range, or the database type has no coordinates
     * @throws IOException if the file is not open or is damaged
     */
    public IPResult getLocation(String ip) throws IOException {
        // Read once so that a close() during the lookup cannot null the buffer partway.
        ByteBuffer data = buffer;
        if (data == null) {
            throw new IOException("IP2Location BIN file is not open");
        }
        // DB1 to DB4 and DB7 carry no coordinates.
        if (dbType < 5 || dbType == 7) {
            return new IPResult(false);
        }
        byte[] address;
        try {
            // Only literals are accepted, so no name lookup happens here.
            address = InetAddress.ofLiteral(ip).getAddress();
        } catch (IllegalArgumentException ex) {
            return new IPResult(false);
        }
        boolean v4 = address.length == 4;
        long count = v4 ? ipv4Count : ipv6Count;
        long base = v4 ? ipv4Base : ipv6Base;
        long indexBase = v4 ? ipv4IndexBase : ipv6IndexBase;
        int ipSize = address.length;
        // The column count includes the address column. With 6 columns, an IPv4 row is 4 + 5 * 4 =
        // 24 bytes.
        int rowSize = ipSize + (dbColumns - 1) * 4;
        // Signum 1 keeps addresses with the top bit set, such as 200.x.x.x, positive.
        BigInteger ipNumber = new BigInteger(1, address);
        try {
            long low = 0;
            // With a count of 0, high is -1 and the search loop never runs.
            long high = count - 1;
            if (indexBase > 0) {
                // Each index entry holds two 4-byte row numbers, so it is 8 bytes. For 192.168.x.x
                // the entry is at (192 * 256 + 168) * 8 = 394560 bytes past the index base.
                int indexPosition = (int) (indexBase - 1) + (((address[0] & 0xff) << 8 | (address[1] & 0xff)) << 3);
                low = Integer.toUnsignedLong(data.getInt(indexPosition));
                // This caps high at the last row, whatever the index says.
                high = Math.min(high, Integer.toUnsignedLong(data.getInt(indexPosition + 4)));
            }
            while (low <= high) {
                long middle = (low + high) >>> 1;
                int row = (int) (base - 1 + middle * rowSize);
                BigInteger from = readNumber(data, row, ipSize);
                // The end of the range is read from the following row, so even the last counted
                // row needs a row start after it.
                BigInteger to = readNumber(data, row + rowSize, ipSize);
                // Ranges are half-open: from is inside the range, to is not.
                if (ipNumber.compareTo(from) < 0) {
                    high = middle - 1;
                } else if (ipNumber.compareTo(to) >= 0) {
                    low = middle + 1;
                } else {
                    // This pointer is a 0-based position, unlike the 1-based bases in the header.
                    int country = data.getInt(column(row, ipSize, COUNTRY_COLUMN));
                    byte[] code = new byte[data.get(country) & 0xff];
                    data.get(country + 1, code);
                    if ("-".equals(new String(code, StandardCharsets.US_ASCII))) {
                        return new IPResult(false);
                    }
                    IPResult result = new IPResult(true);
                    result.latitude = data.getFloat(column(row, ipSize, LATITUDE_COLUMN));
                    result.longitude = data.getFloat(column(row, ipSize, LONGITUDE_COLUMN));
                    return result;
                }
            }
            return new IPResult(false);
        } catch (IndexOutOfBoundsException ex) {
            throw new IOException("Damaged IP2Location BIN file", ex);
        }
    }

    private static int column(int row, int ipSize, int column) {
        // Column 2 comes right after the address, and each later column adds 4 bytes. For IPv4,
        // column 5 is at row + 4 + 12.
        return row + ipSize + (column - 2) * 4;
    }

    private static BigInteger readNumber(ByteBuffer data, int position, int size) {
        byte[] bigEndian = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes are stored little-endian, so they are reversed into the big-endian order
            // BigInteger expects.
            bigEndian[size - 1 - i] = data.get(position + i);
        }
        return new BigInteger(1, bigEndian);
    }
}
