package io.miviVia.common;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A {@link ByteArrayOutputStream} subclass whose underlying buffer can be pre-sized via {@link #ensureCapacity(int)}. */
public final class ReusableByteArrayOutputStream extends ByteArrayOutputStream {
    public ReusableByteArrayOutputStream(int initialSize) {
        super(initialSize);
    }
    /**
     * Ensures internal buffer has at least {@code minCapacity} bytes, keeping the existing data.
     * Subsequent {@link #reset()} + {@link #write(byte[])} calls that fit won't trigger internal buffer growth.
     * Byte count is left unchanged; this just pre-allocates the backing store.
     */
    public void ensureCapacity(int minCapacity) {
        // Only grows; a smaller minCapacity does nothing. Arrays.copyOf keeps the written bytes
        // and zero-fills the rest, so count stays valid.
        if (buf.length < minCapacity) {
            buf = Arrays.copyOf(buf, minCapacity);
        }
    }
}
