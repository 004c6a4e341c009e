/*
 * Reads a gzip stream and, when its first member carries the 20-byte WS header, splits it into
 * members using the length stored in each header. Those members are inflated as ForkJoinPool tasks
 * while read hands out their output in stream order. On the first read, start peeks at the first
 * header once and chooses between this path and a GZIPInputStream delegate. nextBlock keeps up to
 * parallelism times two members submitted ahead and takes the oldest task's result as the current
 * block. block and blockPosition track what read has not yet copied out.
 */
package io.miviVia.utils.gzip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads gzip. When the first member carries the "WS" extra field written by WSZIPOutputStream,
 * the members are read ahead and inflated in parallel on the ForkJoinPool; every member must then
 * carry it. Any other gzip stream is read with GZIPInputStream.
 */
public class WSZIPInputStream extends InputStream {
    private static final int HEADER_LENGTH = WSZIPOutputStream.HEADER_LENGTH;
    private static final int TRAILER_LENGTH = WSZIPOutputStream.TRAILER_LENGTH;
    /**
     * With a parallelism of 4, up to 8 members are read and submitted ahead of the one being
     * consumed.
     */
    private static final int MAX_PENDING_BLOCKS_PER_THREAD = 2;

    private final PushbackInputStream in;
    private final ForkJoinPool forkJoinPool;
    private final ArrayDeque<ForkJoinTask<byte[]>> pendingBlocks = new ArrayDeque<>();
    private InputStream delegate;
    private boolean started = false;
    private boolean endOfInput = false;
    private byte[] block = new byte[0];
    private int blockPosition = 0;

    public WSZIPInputStream(InputStream in, ForkJoinPool forkJoinPool) {
        // The pushback buffer has room for one whole header, so start can push back what it peeked
        // at and either path reads from the first byte.
        this.in = new PushbackInputStream(in, HEADER_LENGTH);
        this.forkJoinPool = forkJoinPool;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking keeps bytes 0x80 to 0xff as 128 to 255, apart from the -1 that marks the end.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (!started) {
            start();
        }
        if (delegate != null) {
            return delegate.read(bytes, offset, length);
        }
        if (length == 0) {
            return 0;
        }
        // This is a loop because a member with no data, like the one WSZIPOutputStream writes at
        // close, yields a zero-length block and the next one must be fetched.
        while (blockPosition == block.length) {
            if (!nextBlock()) {
                return -1;
            }
        }
        // Copies no further than the end of the current block, so fewer bytes than asked may come
        // back even when more input follows.
        int count = Math.min(length, block.length - blockPosition);
        System.arraycopy(block, blockPosition, bytes, offset, count);
        blockPosition += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        pendingBlocks.forEach(task -> task.cancel(false));
        pendingBlocks.clear();
        if (delegate != null) {
            delegate.close();
        } else {
            in.close();
        }
    }

    private void start() throws IOException {
        started = true;
        // A stream shorter than 20 bytes gives a short header, which isWSHeader rejects, so it
        // goes to GZIPInputStream.
        byte[] header = in.readNBytes(HEADER_LENGTH);
        in.unread(header);
        if (!isWSHeader(header)) {
            delegate = new GZIPInputStream(in);
        }
    }

    private boolean nextBlock() throws IOException {
        while (!endOfInput && pendingBlocks.size() < forkJoinPool.getParallelism() * MAX_PENDING_BLOCKS_PER_THREAD) {
            submitNextMember();
        }
        if (pendingBlocks.isEmpty()) {
            return false;
        }
        try {
            // The oldest task is joined first, so output keeps stream order whatever order the
            // tasks finish in.
            block = pendingBlocks.poll().join();
        } catch (UncheckedIOException ex) {
            // Unwraps the IOException that inflateMember had to wrap to leave its task.
            throw ex.getCause();
        }
        blockPosition = 0;
        return true;
    }

    private void submitNextMember() throws IOException {
        byte[] header = in.readNBytes(HEADER_LENGTH);
        // Input may end only at a member boundary; a partial header fails the check below.
        if (header.length == 0) {
            endOfInput = true;
            return;
        }
        if (!isWSHeader(header)) {
            throw new ZipException("Not in WSZIP format");
        }
        int total = getIntLE(header, 16);
        // The stored length counts header and trailer, so anything under 28, negative values
        // included, is rejected.
        if (total < HEADER_LENGTH + TRAILER_LENGTH) {
            throw new ZipException("Invalid WSZIP member length");
        }
        byte[] member = new byte[total];
        System.arraycopy(header, 0, member, 0, HEADER_LENGTH);
        if (in.readNBytes(member, HEADER_LENGTH, total - HEADER_LENGTH) != total - HEADER_LENGTH) {
            throw new EOFException("Unexpected end of WSZIP input");
        }
        pendingBlocks.add(forkJoinPool.submit(() -> inflateMember(member)));
    }

    private static byte[] inflateMember(byte[] member) {
        // The trailer holds the CRC32 of the inflated data, then its length, both little endian.
        int trailer = member.length - TRAILER_LENGTH;
        int size = getIntLE(member, trailer + 4);
        Inflater inflater = new Inflater(true);
        try {
            if (size < 0) {
                throw new ZipException("Invalid WSZIP block size");
            }
            byte[] result = new byte[size];
            inflater.setInput(member, HEADER_LENGTH, trailer - HEADER_LENGTH);
            int position = 0;
            while (!inflater.finished()) {
                int count = inflater.inflate(result, position, size - position);
                position += count;
                // No output with the stream unfinished, on truncated input, a dictionary request
                // or more data than the stated size, ends in an error rather than an endless loop.
                if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary() || position == size)) {
                    throw new ZipException("Corrupt WSZIP block");
                }
            }
            CRC32 crc = new CRC32();
            crc.update(result, 0, position);
            if (position != size || (int) crc.getValue() != getIntLE(member, trailer)) {
                throw new ZipException("Corrupt WSZIP block (bad size or CRC)");
            }
            return result;
        } catch (ZipException ex) {
            throw new UncheckedIOException(ex);
        } catch (DataFormatException ex) {
            throw new UncheckedIOException(new ZipException(ex.getMessage()));
        } finally {
            // Frees the inflater's native memory on every path, errors included.
            inflater.end();
        }
    }

    private static boolean isWSHeader(byte[] header) {
        // Matches the header WSZIPOutputStream writes: gzip magic, deflate, the FEXTRA flag, XLEN
        // 8 and subfield WS of length 4.
        return header.length == HEADER_LENGTH && header[0] == 0x1f && header[1] == (byte) 0x8b && header[2] == 8
                && (header[3] & 4) == 4 && header[10] == 8 && header[11] == 0
                && header[12] == 'W' && header[13] == 'S' && header[14] == 4 && header[15] == 0;
    }

    private static int getIntLE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }
}
