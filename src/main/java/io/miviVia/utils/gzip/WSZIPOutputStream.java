package io.miviVia.utils.gzip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Block-parallel gzip. Data is cut into blocks of blockSize bytes; each block is deflated on the
 * ForkJoinPool into its own gzip member, and the members are written in order. The result is a
 * plain multi-member gzip stream that GZIPInputStream reads. Each member header carries an extra
 * field "WS" of length 4 holding the member's total length (little endian), so WSZIPInputStream
 * can split the stream and inflate the members in parallel.
 * <p>
 * flush() completes all buffered data as whole members, so the bytes written so far always form a
 * complete gzip stream; close() adds an empty member and closes the underlying stream. Not thread
 * safe.
 */
public class WSZIPOutputStream extends OutputStream {
    /**
     * 10-byte gzip header + 2 XLEN + 2 id + 2 length + 4 total length.
     */
    static final int HEADER_LENGTH = 20;
    static final int TRAILER_LENGTH = 8;
    private static final int MAX_PENDING_BLOCKS_PER_THREAD = 2;

    private final OutputStream out;
    private final ForkJoinPool forkJoinPool;
    private final int blockSize;
    private final ArrayDeque<ForkJoinTask<byte[]>> pendingMembers = new ArrayDeque<>();
    private byte[] block;
    private int blockLength = 0;
    private boolean abortOnIncompressibleBlock = false;
    private boolean closed = false;

    /**
     * Thrown by write and flush when abortOnIncompressibleBlock is set and a block does not get
     * smaller; the blocks still pending are dropped.
     */
    public static final class CompressionBypassException extends IOException {
        public CompressionBypassException() {
            super("Incompressible block");
        }
    }

    public WSZIPOutputStream(OutputStream out, ForkJoinPool forkJoinPool, int blockSize) {
        this.out = out;
        this.forkJoinPool = forkJoinPool;
        this.blockSize = blockSize;
        // blockSize must be at least 1; with 0 the write loop copies nothing and never ends.
        this.block = new byte[blockSize];
    }

    public WSZIPOutputStream setAbortOnIncompressibleBlock(boolean abortOnIncompressibleBlock) {
        this.abortOnIncompressibleBlock = abortOnIncompressibleBlock;
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        while (length > 0) {
            int count = Math.min(length, blockSize - blockLength);
            System.arraycopy(bytes, offset, block, blockLength, count);
            blockLength += count;
            offset += count;
            length -= count;
            if (blockLength == blockSize) {
                submitBlock();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // Calling flush after close does nothing.
        if (closed) {
            return;
        }
        if (blockLength > 0) {
            submitBlock();
        }
        while (!pendingMembers.isEmpty()) {
            writeNextMember();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
            // Empty member written last, with abort off: an empty input never deflates to less
            // than zero bytes.
            out.write(createMember(new byte[0], 0, false));
        } finally {
            // Marked closed even if flushing fails, so later writes are refused.
            closed = true;
            out.close();
        }
    }

    private void submitBlock() throws IOException {
        final byte[] data = block;
        final int length = blockLength;
        // The flag is taken at submit time; later setter calls do not affect queued blocks.
        final boolean abort = abortOnIncompressibleBlock;
        pendingMembers.add(forkJoinPool.submit(() -> createMember(data, length, abort)));
        // A fresh array, since the task still reads the old one.
        block = new byte[blockSize];
        blockLength = 0;
        // Bounds the memory held by blocks that are compressed but not yet written.
        if (pendingMembers.size() >= forkJoinPool.getParallelism() * MAX_PENDING_BLOCKS_PER_THREAD) {
            writeNextMember();
        }
    }

    private void writeNextMember() throws IOException {
        // Joins oldest first, so members leave in the order their data came in.
        byte[] member = pendingMembers.poll().join();
        if (member == null) {
            // Members already written stay in out; the pending ones and the partial block are
            // discarded.
            pendingMembers.forEach(task -> task.cancel(false));
            pendingMembers.clear();
            blockLength = 0;
            throw new CompressionBypassException();
        }
        out.write(member);
    }

    /**
     * @return the gzip member, or null if abort is set and the deflated data is not smaller than
     * the input
     */
    static byte[] createMember(byte[] data, int length, boolean abort) {
        // Raw deflate (nowrap), because the gzip header and trailer are written here.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            deflater.setInput(data, 0, length);
            deflater.finish();
            // Room for deflate's worst case. With 65536 bytes: 20 + 65536 + 8192 + 64 + 8 = 73820.
            byte[] member = new byte[HEADER_LENGTH + length + length / 8 + 64 + TRAILER_LENGTH];
            int position = HEADER_LENGTH;
            while (!deflater.finished()) {
                // The deflate area is full, so the array doubles; the last 8 bytes are always left
                // for the trailer.
                if (position == member.length - TRAILER_LENGTH) {
                    member = Arrays.copyOf(member, member.length * 2);
                }
                position += deflater.deflate(member, position, member.length - TRAILER_LENGTH - position);
            }
            if (abort && position - HEADER_LENGTH >= length) {
                return null;
            }
            int total = position + TRAILER_LENGTH;
            CRC32 crc = new CRC32();
            crc.update(data, 0, length);
            // ID1 ID2 CM=deflate FLG=FEXTRA, MTIME=0, XFL=0, OS=unknown, XLEN=8, "WS", LEN=4
            byte[] header = {0x1f, (byte) 0x8b, 8, 4, 0, 0, 0, 0, 0, (byte) 0xff, 8, 0, 'W', 'S', 4, 0};
            System.arraycopy(header, 0, member, 0, header.length);
            // The reader relies on this total to cut the stream into members.
            putIntLE(member, 16, total);
            putIntLE(member, position, (int) crc.getValue());
            putIntLE(member, position + 4, length);
            // The array is copied only when it is longer than the member.
            return total == member.length ? member : Arrays.copyOf(member, total);
        } finally {
            deflater.end();
        }
    }

    private static void putIntLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }
}
