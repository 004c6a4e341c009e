/*
 * Checks that WSZIPOutputStream writes gzip data a standard GZIPInputStream can read, that
 * WSZIPInputStream reads both its own output and plain gzip, and that the writer can refuse data
 * that does not compress. All tests share one three-thread ForkJoinPool, shut down after the last
 * test, and the same 100,000 bytes of seeded text from text.
 */
package io.miviVia.utils.gzip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class WSZIPStreamTest {
    private static final ForkJoinPool POOL = new ForkJoinPool(3);
    /**
     * The seeded Random makes the text identical on every run, and its repeated words keep it
     * compressible.
     */
    private static final byte[] DATA = text(100_000);

    @AfterAll
    static void shutdown() {
        POOL.shutdown();
    }

    private static byte[] text(int length) {
        StringBuilder builder = new StringBuilder();
        Random random = new Random(42);
        while (builder.length() < length) {
            // Each word is word plus a number under 500 and a space; the builder can overshoot, so
            // the result is cut to length.
            builder.append("word").append(random.nextInt(500)).append(' ');
        }
        return builder.substring(0, length).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] wszip(byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing in try-with-resources finishes the stream before the bytes are taken from
        // output.
        try (WSZIPOutputStream wszip = new WSZIPOutputStream(output, POOL, 4096)) {
            // Two writes, 10 bytes and then the rest, so the output must not depend on how the
            // data is split between calls.
            wszip.write(data, 0, 10);
            wszip.write(data, 10, data.length - 10);
        }
        return output.toByteArray();
    }

    @Test
    void outputIsReadByGZIPInputStream() throws IOException {
        try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(wszip(DATA)))) {
            assertArrayEquals(DATA, input.readAllBytes());
        }
    }

    @Test
    void readsItsOwnBlocksInParallel() throws IOException {
        try (InputStream input = new WSZIPInputStream(new ByteArrayInputStream(wszip(DATA)), POOL)) {
            assertArrayEquals(DATA, input.readAllBytes());
        }
    }

    @Test
    void readsPlainGzip() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(DATA);
        }
        // Input not made by WSZIPOutputStream, so WSZIPInputStream must handle ordinary gzip as
        // well.
        try (InputStream input = new WSZIPInputStream(new ByteArrayInputStream(output.toByteArray()), POOL)) {
            assertArrayEquals(DATA, input.readAllBytes());
        }
    }

    @Test
    void abortsOnIncompressibleBlock() {
        // 20,000 random bytes from seed 7, which do not compress.
        byte[] random = new byte[20_000];
        new Random(7).nextBytes(random);
        WSZIPOutputStream wszip = new WSZIPOutputStream(new ByteArrayOutputStream(), POOL, 4096).setAbortOnIncompressibleBlock(true);
        // The exception may come from write or from flush, so both sit inside the lambda.
        assertThrows(WSZIPOutputStream.CompressionBypassException.class, () -> {
            wszip.write(random);
            wszip.flush();
        });
    }
}
