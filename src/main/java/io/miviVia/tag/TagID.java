/*
 * Identifies a tag by wrapping a UUID, random for new IDs, and converts it to and from strings and
 * bytes through the UUID's dashed text. Equality, hashing and compareTo follow the UUID, while
 * lessThanOrEqualTo and the two hash helpers work on its text.
 */
package io.miviVia.tag;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class TagID implements Serializable, Comparable<TagID> {

    private final UUID uuid;

    public TagID() {
        this(UUID.randomUUID());
    }

    private TagID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Compares the dashed strings, which can order IDs differently from compareTo because
     * UUID.compareTo compares signed longs. A null argument gives true.
     */
    public boolean lessThanOrEqualTo(TagID federationID) {
        if (federationID != null) {
            return uuid.toString().compareTo(federationID.uuid.toString()) <= 0;
        }
        return true;
    }

    public String getFileName() {
        return uuid.toString();
    }

    public String toString() {
        return uuid.toString();
    }

    public byte[] toByteArray() {
        return uuid.toString().getBytes();
    }

    public static TagID fromByteArray(byte[] byteArray) {
        return fromString(new String(byteArray));
    }

    /**
     * Accepts the dashed UUID form as well as the 32-character form without dashes.
     * An undashed value that is not version 4 is read as hex bytes and given
     * version 4 and IETF variant bits.
     */
    public static TagID fromString(String uuid) {
        if (uuid.length() == 32) {
            // Index 12 of the undashed form holds the UUID version digit.
            if (uuid.charAt(12) != '4') {
                byte[] data = new byte[16];
                int i = 0, j = 0;
                for (; i < 16; i++, j += 2) {
                    data[i] = (byte) Integer.parseInt(uuid.substring(j, j + 2), 16);
                }
                // For example, byte 6 read as 0x1a becomes (0x1a & 0x0f) | 0x40 = 0x4a, and byte 8
                // read as 0xff becomes (0xff & 0x3f) | 0x80 = 0xbf.
                data[6] &= 0x0f;
                data[6] |= 0x40;
                data[8] &= 0x3f;
                data[8] |= 0x80;
                long msb = 0;
                long lsb = 0;
                // Packs bytes 0-7 big-endian into the high half and bytes 8-15 into the low half,
                // the layout new UUID(long, long) expects.
                for (int k = 0; k < 8; k++) {
                    msb = (msb << 8) | (data[k] & 0xff);
                }
                for (int k = 8; k < 16; k++) {
                    lsb = (lsb << 8) | (data[k] & 0xff);
                }
                return new TagID(new UUID(msb, lsb));
            } else {
                uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-"
                        + uuid.substring(12, 16)
                        + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20);
            }
        }
        return new TagID(UUID.fromString(uuid));

    }

    public int hashCode() {
        return uuid.hashCode();
    }

    private static final long HASH_MULTIPLIER = 0x2A;

    /**
     * Folds the bytes of the dashed string with multiplier 42; the long wraps on overflow before
     * the absolute value is taken.
     */
    public long commonHashCode() {
        long result = 0;
        for (byte datum : uuid.toString().getBytes()) {
            result = HASH_MULTIPLIER * result + datum;
        }
        return Math.abs(result);
    }

    /**
     * Uses the same fold but keeps 16 bits after each step, then writes the value as two
     * big-endian bytes for toBase32.
     */
    public String base32HashCode() {
        short result = 0;
        for (byte datum : uuid.toString().getBytes()) {
            result = (short) (HASH_MULTIPLIER * result + datum);
        }
        final short shortHashCode = (short) Math.abs(result);
        final byte[] bytes = ByteBuffer.allocate(2).putShort(shortHashCode).array();

        return io.miviVia.security.SecurityManager.getInstance().toBase32(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return uuid.equals(((TagID)obj).uuid);
    }

    @Override
    public int compareTo(TagID o) {
        return uuid.compareTo(o.uuid);
    }
}
