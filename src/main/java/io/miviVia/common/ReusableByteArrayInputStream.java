package io.miviVia.common;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream subclass that allows resetting the underlying byte array.
 */
public final class ReusableByteArrayInputStream extends ByteArrayInputStream {
    public ReusableByteArrayInputStream() {
        super(new byte[0]);
    }
    /**
     * Swaps in a new backing array and rewinds. A null source gives an empty stream rather than an
     * exception.
     */
    public void resetBuffer(byte[] source) {
        this.buf = source;
        this.pos = 0;
        this.count = source == null ? 0 : source.length;
        this.mark = 0;
    }
}
