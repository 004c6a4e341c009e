/*
 * Packs an ordered list of frames into one byte array and splits such an array back into frames.
 * Each frame is written as a 4-byte big-endian length followed by its bytes, and encode and
 * encodeByteBufs write them into a buffer whose size the caller passes. decode needs the frame
 * count from outside the wire bytes. It checks every length, records each frame's offset and
 * length, and keeps the given array rather than copying frames. getFrame, asList and the iterator
 * then hand out Frame views over that shared array.
 */
package io.miviVia.networking;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Batch payload for an ordered sequence of hyperSpace conduit frames.
 *
 * <p>Wire format (each length is a 4-byte big-endian int):</p>
 *
 * <pre>
 * [frameLength0][frameBytes0][frameLength1][frameBytes1]...
 * </pre>
 */
public final class HyperSpaceConduitBatchData implements Iterable<HyperSpaceConduitBatchData.Frame> {

    /**
     * A view of length bytes starting at offset in a shared array; toByteArray copies the range
     * out, and a null array or a length of zero or less gives an empty array.
     */
    public record Frame(byte[] backingArray, int offset, int length) {
        public byte[] toByteArray() {
            if (backingArray == null || length <= 0) {
                return new byte[0];
            }
            return Arrays.copyOfRange(backingArray, offset, offset + length);
        }
    }

    private final byte[] wireData;
    /**
     * Each offset points just past that frame's length field.
     */
    private final int[] offsets;
    private final int[] lengths;
    private final int frameCount;
    private final int totalFrameBytes;

    /**
     * Null arrays become empty arrays, and negative counts are clamped to 0.
     */
    private HyperSpaceConduitBatchData(byte[] wireData, int[] offsets, int[] lengths, int frameCount, int totalFrameBytes) {
        this.wireData = wireData == null ? new byte[0] : wireData;
        this.offsets = offsets == null ? new int[0] : offsets;
        this.lengths = lengths == null ? new int[0] : lengths;
        this.frameCount = Math.max(0, frameCount);
        this.totalFrameBytes = Math.max(0, totalFrameBytes);
    }

    /**
     * totalBytes must be 4 per frame plus the sum of frame lengths: frames of 3 and 0 bytes need
     * 4+3+4 = 11. A null frame is written as length 0. Extra bytes stay zero, and decode then
     * rejects them as trailing data.
     */
    public static byte[] encode(List<byte[]> frames, long totalBytes) {
        if (frames == null || frames.isEmpty()) {
            return new byte[0];
        }
        if (totalBytes < 0) {
            throw new IllegalArgumentException("Total bytes cannot be negative");
        }
        byte[] encoded = new byte[(int) totalBytes];
        int position = 0;
        for (byte[] frame : frames) {
            int frameLength = frame == null ? 0 : frame.length;
            writeIntBigEndian(encoded, position, frameLength);
            position += Integer.BYTES;
            if (frameLength > 0) {
                System.arraycopy(frame, 0, encoded, position, frameLength);
                position += frameLength;
            }
        }
        return encoded;
    }

    /**
     * Copies each buffer's readable bytes from its readerIndex with the absolute getBytes, which
     * leaves the buffer's indices unchanged.
     */
    public static byte[] encodeByteBufs(List<ByteBuf> frames, long totalBytes) {
        if (frames == null || frames.isEmpty()) {
            return new byte[0];
        }
        if (totalBytes < 0) {
            throw new IllegalArgumentException("Total bytes cannot be negative");
        }
        byte[] encoded = new byte[(int) totalBytes];
        int position = 0;
        for (ByteBuf frame : frames) {
            int frameLength = frame == null ? 0 : frame.readableBytes();
            writeIntBigEndian(encoded, position, frameLength);
            position += Integer.BYTES;
            if (frameLength > 0) {
                frame.getBytes(frame.readerIndex(), encoded, position, frameLength);
                position += frameLength;
            }
        }
        return encoded;
    }

    /**
     * totalFrames must match the count used when encoding. Returned frames share wireBytes, so
     * later changes to that array show through them.
     */
    public static HyperSpaceConduitBatchData decode(byte[] wireBytes, long totalFrames) {
        if (totalFrames < 0) {
            throw new IllegalArgumentException("Total frames cannot be negative");
        }
        if (totalFrames > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Total frames exceeds max supported value: " + totalFrames);
        }
        if (wireBytes == null || wireBytes.length == 0) {
            if (totalFrames == 0) {
                return new HyperSpaceConduitBatchData(new byte[0], new int[0], new int[0], 0, 0);
            }
            throw new IllegalArgumentException("Invalid hyperSpace conduit batch: expected " + totalFrames
                    + " frames but wire data is empty");
        }
        // Every frame needs at least a 4-byte length field, so 10 bytes can hold at most 2 frames.
        // This check also bounds the offset and length arrays allocated below.
        if (totalFrames > wireBytes.length / LENGTH_FIELD_BYTES) {
            throw new IllegalArgumentException("Invalid hyperSpace conduit batch: expected " + totalFrames
                    + " frames but wire data holds only " + wireBytes.length + " bytes");
        }

        int position = 0;
        int totalFrameBytes = 0;
        int[] offsets = new int[(int) totalFrames];
        int[] lengths = new int[(int) totalFrames];
        for (int frameIndex = 0; frameIndex < totalFrames; frameIndex++) {
            if (wireBytes.length - position < Integer.BYTES) {
                throw new IllegalArgumentException("Invalid hyperSpace conduit batch: truncated length field");
            }
            int frameLength = readIntBigEndian(wireBytes, position);
            position += Integer.BYTES;
            // Comparing against the remaining space instead of adding position + frameLength keeps
            // the check free of int overflow.
            if (frameLength < 0 || frameLength > wireBytes.length - position) {
                throw new IllegalArgumentException("Invalid hyperSpace conduit batch: illegal frame length " + frameLength);
            }
            offsets[frameIndex] = position;
            lengths[frameIndex] = frameLength;
            // The sum cannot overflow, because every counted length fits inside wireBytes.
            totalFrameBytes += frameLength;
            position += frameLength;
        }
        // Every byte must belong to a frame; leftover bytes mean the count or the data is wrong.
        if (position != wireBytes.length) {
            throw new IllegalArgumentException("Invalid hyperSpace conduit batch: trailing data after " + totalFrames + " frames");
        }
        return new HyperSpaceConduitBatchData(wireBytes, offsets, lengths, (int) totalFrames, totalFrameBytes);
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getTotalFrameBytes() {
        return totalFrameBytes;
    }

    public byte[] getWireData() {
        return wireData;
    }

    public Frame getFrame(int index) {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("Frame index out of range: " + index);
        }
        // A new Frame view is built on each call, and no bytes are copied.
        return new Frame(wireData, offsets[index], lengths[index]);
    }

    public List<Frame> asList() {
        ArrayList<Frame> frames = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            frames.add(getFrame(i));
        }
        return frames;
    }

    @Override
    public Iterator<Frame> iterator() {
        return new Iterator<>() {
            private int cursor = 0;

            @Override
            public boolean hasNext() {
                return cursor < frameCount;
            }

            @Override
            public Frame next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Post-increment returns frame cursor and moves on only after the hasNext check
                // passes.
                return getFrame(cursor++);
            }
        };
    }

    private static int readIntBigEndian(byte[] data, int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static void writeIntBigEndian(byte[] data, int offset, int value) {
        // The unsigned shift keeps the top bits clean for negative values, and the cast keeps the
        // low 8 bits.
        data[offset] = (byte) ((value >>> 24) & 0xFF);
        data[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        data[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
    }

    private static final int LENGTH_FIELD_BYTES = Integer.BYTES;
}
