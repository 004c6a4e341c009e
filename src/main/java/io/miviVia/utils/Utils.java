/*
 * Groups static helpers: phonetic codes, string prefixes, Java serialization round trips, platform
 * and locale detection, payload vault saving, gzip string compression, and directory walking. A
 * save takes an in-process lock keyed by the normalized path, writes and syncs a temp file beside
 * the target, renames it over the target, and releases the lock in a finally block.
 * decompressString reads an array whose length equals payloadLength as raw UTF-8, and
 * compressString keeps gzip output only when it is shorter than payloadLength, so the two cannot
 * collide. Compressor and decompressor contexts are pooled, and the probe deflater is held per
 * thread, so each is used by one caller at a time.
 */
package io.miviVia.utils;

import io.miviVia.common.ReusableByteArrayInputStream;
import io.miviVia.common.ReusableByteArrayOutputStream;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.PayloadVault;
import io.miviVia.utils.gzip.CompressionBypassIOException;
import io.miviVia.utils.gzip.WSZIPInputStream;
import io.miviVia.utils.gzip.WSZIPOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {
    private static final Logger LOG = Logger.getLogger(Utils.class.getSimpleName());
    /**
     * Only getSessionID moves it, so its value is both the next ID and the count issued so far.
     */
    private static final AtomicLong SESSION_ID_COUNTER = new AtomicLong(0);
    /**
     * toNumber indexes it by a lowercase letter's offset from 'a', one entry for each letter a to
     * z; a '0' entry marks a letter that toSoundEx drops.
     */
    private static final char[] SOUNDEX_MAP = new char[] {
            '0', '1', '2', '3', '0', '1', '2', '0', '0', '2', '2', '4', '5', '5', '0', '1', '2', '6', '2', '3', '0', '1','0', '2', '0', '2'
    };
    private static final int SOUNDEX_CODE_LENGTH = 4;

    /**
     * With the 3 ms sleep in acquireWriteLockOnPath, a busy path is retried for about 200 × 3 =
     * 600 ms plus scheduling delay before savePayloadVault gives up.
     */
    public static final int MAX_WRITE_LOCK_ATTEMPTS = 200;
    /**
     * Acts as a set of paths being saved by this JVM: a key is present while a save holds it, and
     * its value is always true. It does not coordinate with other processes.
     */
    static final ConcurrentMap<Path, Boolean> openPhysicalFiles = new ConcurrentHashMap<>();

    /**
     * Each character passes through toNumber, and its digit is appended unless it equals the
     * previous digit; the loop stops at four digits. A '0' is never appended but resets last, so a
     * digit that recurs after a dropped or non-letter character is appended again. Uppercase input
     * yields an empty string, results can be shorter than four digits, and null throws.
     */
    public static String toSoundEx(String text) {
        char last = 'z';
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            if (stringBuilder.length() >= SOUNDEX_CODE_LENGTH)
                break;
            char current = toNumber(text.charAt(index));
            if (current == '0') {
                last = current;
                continue;
            }
            //Current can't be 0
            if (current != last) {
                stringBuilder.append(current);
                last = current;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Example: "abcd" and "abxy" first differ at index 2, giving 2; "ab" and "abc" give 2, the
     * shorter length. Either argument null gives 0.
     */
    public static int getCommonPrefixLength(String s1, String s2) {
        if (s1 == null || s2 == null)
            return 0;

        int maxLength = Math.min(s1.length(), s2.length());
        for (int i = 0; i < maxLength; i++) {
            if (s1.charAt(i) != s2.charAt(i))
                return i;
        }

        return maxLength;
    }

    /**
     * The try block closes the ObjectOutputStream, which flushes its buffered data into bos before
     * toByteArray runs; 100000 is only the starting capacity.
     */
    public static byte[] objectToByteArray(Serializable object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(object);
        }
        return bos.toByteArray();
    }

    /**
     * The cast to T is unchecked, so an object of another type passes here and only fails with a
     * ClassCastException where the caller uses it.
     */
    public static <T extends Serializable> T byteArrayToObject(byte[] byteArray) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(byteArray)) {
            ObjectInputStream ois = new ObjectInputStream(bis);
            Object o = ois.readObject();
            return (T) o;
        }
    }

    public enum OperatingSystem {
        windows, linux, osx, android, other;
    }

    /**
     * Filled on the first getOperatingSystem call without synchronization; concurrent first
     * callers may both detect, but they store the same value.
     */
    private static OperatingSystem operatingSystem = null;

    public static boolean isLinux() {
        return OperatingSystem.linux == getOperatingSystem();
    }

    public static boolean isOSX() {
        return OperatingSystem.osx == getOperatingSystem();
    }

    public static boolean isAndroid() { return OperatingSystem.android == getOperatingSystem(); }

    /**
     * Loads a class from the Android application framework; on a desktop JVM it is absent, and the
     * ClassNotFoundException means false.
     */
    private static boolean detectAndroid() {
        try {
            Class.forName("android.app.Activity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Underscores split the string into language, country and variant: "en_US" gives
     * Locale("en","US"). Four or more tokens keep the JVM default locale. An empty string becomes
     * a Locale with an empty language; null throws.
     */
    public static Locale extractLocalFromString(String locale) {
        String[] tokens = locale.split("_");
        Locale result = Locale.getDefault();
        switch (tokens.length) {
            case 1:
                result = new Locale(tokens[0]);
                break;
            case 2:
                result = new Locale(tokens[0], tokens[1]);
                break;
            case 3:
                result = new Locale(tokens[0], tokens[1], tokens[2]);
                break;
        }
        return result;
    }

    /**
     * "win" is tested first. Android reports a Linux-style os.name, so the Unix branch probes for
     * Android before choosing linux.
     */
    public static OperatingSystem getOperatingSystem() {
        if (operatingSystem == null) {
            String OS = System.getProperty("os.name").toLowerCase();
            if(OS.contains("win")){
                operatingSystem = OperatingSystem.windows;
            }else if(OS.contains("nix") || OS.contains("nux") || OS.contains("aix")){
                if (detectAndroid()) {
                    operatingSystem = OperatingSystem.android;
                } else {
                    operatingSystem = OperatingSystem.linux;
                }
            }else if(OS.contains("mac")){
                operatingSystem = OperatingSystem.osx;
            }else{
                operatingSystem = OperatingSystem.other;
            }
        }
        return operatingSystem;
    }

    /**
     * Any exception after the lock is taken is logged and returns false.
     */
    public static boolean savePayloadVault(Path destination, PayloadVault payloadVault, Logger logger) {
        // Normalizing lets different spellings of one file, such as "a/../v.json" and "v.json",
        // share one lock key.
        Path targetPath = destination.toAbsolutePath().normalize();
        // On failure this returns before the try, so the finally block never releases a lock that
        // another thread holds.
        if (!acquireWriteLockOnPath(targetPath)) {
            LOG.log(Level.WARNING, "savePayloadVault: reached maximum attempts to save file {0}", targetPath);
            return false;
        }

        Path tempFile = null;
        try {
            // The temp file sits beside the target so the rename stays on one file system, which
            // ATOMIC_MOVE needs; with no parent the default temp directory is used.
            Path parent = targetPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
                tempFile = Files.createTempFile(parent, targetPath.getFileName() + "-", ".tmp");
            } else {
                tempFile = Files.createTempFile(targetPath.getFileName() + "-", ".tmp");
            }

            byte[] payload = payloadVault.toJSON().toString(0).getBytes(StandardCharsets.UTF_8);
            // The bytes are forced to disk before the rename, so the target name never points at a
            // partly written file.
            writePayloadVaultBytes(tempFile, payload);
            replacePayloadVaultFile(tempFile, targetPath);
            // Once the move succeeds, clearing tempFile keeps the finally block from deleting
            // anything; after an earlier failure it stays set and the leftover is removed.
            tempFile = null;

            // Syncing the parent directory persists the rename's directory entry where the
            // platform allows it.
            if (parent != null) forceDirectory(parent);
            return true;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "savePayloadVault: failed save file {0} : {1}", new Object[]{targetPath, ex});
            return false;
        } finally {
            if (tempFile != null) {
                try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
            }
            // Runs after success and failure alike, so a failed save never leaves the path locked.
            releaseWriteLockOnPath(targetPath);
        }
    }

    /**
     * FileChannel.write may write only part of the buffer, so the loop repeats until it is
     * drained, and force(true) then flushes content and metadata.
     */
    private static void writePayloadVaultBytes(Path tempFile, byte[] payload) throws IOException {
        try (FileChannel channel = FileChannel.open(tempFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        }
    }

    /**
     * Tries an atomic replace, then a plain replacing move if the file system cannot do it
     * atomically; if that also fails, the first exception is attached as suppressed.
     */
    private static void replacePayloadVaultFile(Path tempFile, Path targetPath) throws IOException {
        try {
            Files.move(tempFile, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            try {
                Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.addSuppressed(ex);
                throw e;
            }
        }
    }

    /**
     * Not every platform can open a directory as a channel, so the IOException is swallowed and a
     * save whose rename has already happened still succeeds.
     */
    private static void forceDirectory(Path directory) {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
        }
    }

    private static void releaseWriteLockOnPath(Path path) {
        openPhysicalFiles.remove(path);
    }

    /**
     * putIfAbsent returns null when this call inserted the key, which ends the loop with the lock
     * held. A non-null result means another thread holds it, so the thread sleeps 3 ms and
     * retries. The result is true exactly when the insert succeeded before 200 failed tries.
     * Interruptions during sleep are swallowed.
     */
    private static boolean acquireWriteLockOnPath(Path path) {
        int attempts = 0;

        while (attempts < MAX_WRITE_LOCK_ATTEMPTS && Boolean.TRUE.equals(openPhysicalFiles.putIfAbsent(path, true))) {
            attempts++;
            try {
                TimeUnit.MILLISECONDS.sleep(3);
            } catch (Exception ignored) {
            }
        }

        return attempts < MAX_WRITE_LOCK_ATTEMPTS;
    }

    public static final int AVAILABLE_CPU_CORES = Settings.intSetting("wszip.availableCpuCores", "WSZIP_AVAILABLE_CPU_CORES", Runtime.getRuntime().availableProcessors());
    public static final int MIN_CORES_FOR_PARALLEL_GZIP = Settings.intSetting("wszip.minCoresForParallelGzip", "WSZIP_MIN_CORES_FOR_PARALLEL_GZIP", 6);
    /**
     * Example: with the default minimum of 6, an 8-core machine qualifies and a 4-core one does
     * not; machines that do not qualify never use WSZIP.
     */
    public static final boolean PARALLEL_GZIP_CORE_ELIGIBLE = AVAILABLE_CPU_CORES >= MIN_CORES_FOR_PARALLEL_GZIP;

    /**
     * At least 5 threads: 8 cores give max(5, 4) = 5, and 32 cores give 16. This value sizes the
     * shared ForkJoinPool.
     */
    public static final int MAX_GZIP_THREADS = Math.max(5, AVAILABLE_CPU_CORES / 2);
    /**
     * A million bytes split among at most 10 threads: 5 threads give 200,000-byte blocks and 10 or
     * more give 100,000. The same value sizes the decompression char buffers.
     */
    public static final int GZIP_BLOCK_SIZE = 1_000_000 / Math.min(10, MAX_GZIP_THREADS);
    /**
     * WSZIP handles only payloads of at least this size, 131,072 bytes by default, and only when
     * compressString is given multiThreaded support.
     */
    public static final int PARALLEL_GZIP_COMPRESSION_THRESHOLD_BYTES = Settings.intSetting("wszip.parallelCompressionThresholdBytes", "WSZIP_PARALLEL_COMPRESSION_THRESHOLD_BYTES", 128 * 1024);
    /**
     * Payloads at or below this size, 1,200 bytes by default, are returned raw without any
     * compression attempt.
     */
    public static final int MIN_GZIP_COMPRESSION_PAYLOAD_BYTES = Settings.intSetting("wszip.minCompressionPayloadBytes", "WSZIP_MIN_COMPRESSION_PAYLOAD_BYTES", 1_200);
    /**
     * With these four settings, shouldBypassCompression deflates the first 16,384 bytes of any
     * payload of at least 128 KiB and sends the payload raw if that sample saves less than 20
     * percent.
     */
    public static final boolean ENABLE_INCOMPRESSIBLE_BYPASS = Settings.booleanSetting("wszip.enableIncompressibleBypass", "WSZIP_ENABLE_INCOMPRESSIBLE_BYPASS", true);
    public static final int INCOMPRESSIBLE_SAMPLE_SIZE_BYTES = Settings.intSetting("wszip.incompressibleSampleSizeBytes", "WSZIP_INCOMPRESSIBLE_SAMPLE_SIZE_BYTES", 16_384);
    public static final int MIN_BYTES_FOR_INCOMPRESSIBLE_BYPASS = Settings.intSetting("wszip.minBytesForIncompressibleBypass", "WSZIP_MIN_BYTES_FOR_INCOMPRESSIBLE_BYPASS", 128 * 1024);
    public static final double MIN_EXPECTED_COMPRESSION_SAVINGS = Settings.doubleSetting("wszip.minimumExpectedCompressionSavings", "WSZIP_MINIMUM_EXPECTED_COMPRESSION_SAVINGS", 0.20D);
    /**
     * Off by default; when on, a decompression also needs a qualifying machine, a WS header and a
     * payload above 64 KiB.
     */
    public static final boolean USE_PARALLEL_GZIP_DECOMPRESSION = Settings.booleanSetting("wszip.useParallelDecompression", "WSZIP_USE_PARALLEL_DECOMPRESSION", false);
    public static final int PARALLEL_GZIP_DECOMPRESSION_THRESHOLD_BYTES = Settings.intSetting("wszip.parallelDecompressionThresholdBytes", "WSZIP_PARALLEL_DECOMPRESSION_THRESHOLD_BYTES", 64 * 1024);
    public static final int STANDARD_GZIP_STREAM_BUFFER_SIZE = 16_384;
    private static final ForkJoinPool compressionForkJoinPool = new ForkJoinPool(MAX_GZIP_THREADS);
    /**
     * These pools have no size limit and grow to the peak number of concurrent callers; a context
     * leaves its pool while in use, so no two threads share it.
     */
    private static final ConcurrentLinkedQueue<WSZIPCompressorContext> wsZIPCompressorPool = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<StandardGzipCompressorContext> standardGzipCompressorPool = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<DecompressionContext> decompressionContextPool = new ConcurrentLinkedQueue<>();
    /**
     * One probe per thread, 16,512 bytes by default, so its Deflater needs no locking.
     */
    private static final ThreadLocal<CompressionProbeContext> compressionProbeContext = ThreadLocal.withInitial(() -> new CompressionProbeContext(INCOMPRESSIBLE_SAMPLE_SIZE_BYTES + 128));

    // Detects a gzip header with the extra field set and a "WS" subfield of length 4.
    private static boolean isWSCompressed(byte[] bytes) {
        // Index 15 needs sixteen bytes. The gzip magic bytes are not checked; bytes 10 and 11 hold
        // the extra-field length, 12 and 13 the subfield ID, and 14 and 15 its little-endian
        // length.
        if (bytes == null || bytes.length < 16)
            return false;

        if ((bytes[3] & 4) != 4)
            return false;

        if (bytes[12] != 'W')
            return false;

        if (bytes[13] != 'S')
            return false;

        if (bytes[14] != 0x4)
            return false;

        return bytes[15] == 0;
    }
    
    /**
     * Returns raw UTF-8 when compression is off, the payload is at most 1,200 bytes, the probe
     * predicts little saving, compression throws, or the gzip result is not shorter than
     * payloadLength. Example on 8 cores: a 100,000-byte payload uses standard gzip, while a
     * 200,000-byte one passes 131,072 and uses WSZIP.
     */
    public static byte[] compressString(String payload, int payloadLength, CompressionSupport compressionSupport) {
        byte[] uncompressedPayload = payload.getBytes(StandardCharsets.UTF_8);
        if (compressionSupport == null || compressionSupport == CompressionSupport.none) {
            return uncompressedPayload;
        }

        if (uncompressedPayload.length <= MIN_GZIP_COMPRESSION_PAYLOAD_BYTES) {
            return uncompressedPayload;
        }

        if (shouldBypassCompression(uncompressedPayload, payloadLength)) {
            return uncompressedPayload;
        }

        try {
            boolean parallelEligible = compressionSupport == CompressionSupport.multiThreaded && PARALLEL_GZIP_CORE_ELIGIBLE;
            byte[] compressedPayload;
            if (parallelEligible && uncompressedPayload.length >= PARALLEL_GZIP_COMPRESSION_THRESHOLD_BYTES) {
                // Doubling payloadLength only sets the starting buffer; above about 1.07 billion
                // it overflows negative, and the contexts' Math.max clamps it to 64.
                compressedPayload = compressWithWSZip(uncompressedPayload, payloadLength * 2);
            } else {
                compressedPayload = compressWithStandardGzip(uncompressedPayload, payloadLength * 2);
            }
            // Keeping only strictly shorter output ensures a gzip array never has length
            // payloadLength.
            return compressedPayload.length >= payloadLength ? uncompressedPayload : compressedPayload;
        } catch (CompressionBypassIOException ex) {
            return uncompressedPayload;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to compress string", ex);
            return uncompressedPayload;
        }
    }

    public static byte[] compressString(String payload, int payloadLength) {
        return compressString(payload, payloadLength, CompressionSupport.multiThreaded);
    }

    /**
     * The probe runs only when bypass is enabled, the payload is at least 131,072 bytes, and its
     * byte length equals payloadLength. Example: a sample of 16,384 bytes that deflates to 14,000
     * saves 1 - 14000/16384 ≈ 0.15, below 0.20, so it is sent raw. If the probe fails, compression
     * goes ahead.
     */
    private static boolean shouldBypassCompression(byte[] uncompressedPayload, int payloadLength) {
        if (!ENABLE_INCOMPRESSIBLE_BYPASS)
            return false;

        if (uncompressedPayload.length < MIN_BYTES_FOR_INCOMPRESSIBLE_BYPASS)
            return false;

        if (uncompressedPayload.length != payloadLength) {
            return false;
        }

        int sampleSize = Math.min(uncompressedPayload.length, INCOMPRESSIBLE_SAMPLE_SIZE_BYTES);
        // Guards a sample-size setting of zero or less, which would divide by zero in the savings
        // ratio.
        if (sampleSize <= 0) {
            return false;
        }
        try {
            // Compress a leading sample to estimate the achievable savings.
            return compressionProbeContext.get().isLikelyIncompressible(uncompressedPayload, sampleSize, MIN_EXPECTED_COMPRESSION_SAVINGS);
        } catch (Exception ex) {
            LOG.log(Level.FINE, "Compression bypass probe failed", ex);
            return false;
        }
    }

    /**
     * A context goes back to the pool only after a successful compress. On any failure its stream
     * is closed and the context is dropped, since its state is unknown. An incompressible-block
     * abort is rethrown as CompressionBypassIOException, which compressString turns into raw
     * output.
     */
    private static byte[] compressWithWSZip(byte[] uncompressedPayload, int initialOutputCapacity) throws IOException {
        WSZIPCompressorContext context = acquireWSZIPCompressorContext(initialOutputCapacity);
        boolean reusable = true;
        try {
            return context.compress(uncompressedPayload);
        } catch (WSZIPOutputStream.CompressionBypassException ex) {
            reusable = false;
            context.closeQuietly();
            throw new CompressionBypassIOException();
        } catch (RuntimeException | IOException ex) {
            reusable = false;
            context.closeQuietly();
            throw ex;
        } finally {
            if (reusable) {
                releaseWSZIPCompressorContext(context);
            }
        }
    }

    /**
     * A failed context is dropped, not pooled; it holds no open stream, so nothing needs closing.
     */
    private static byte[] compressWithStandardGzip(byte[] uncompressedPayload, int initialOutputCapacity) throws IOException {
        StandardGzipCompressorContext context = acquireStandardGzipCompressorContext(initialOutputCapacity);
        boolean reusable = true;
        try {
            return context.compress(uncompressedPayload, initialOutputCapacity);
        } catch (RuntimeException | IOException ex) {
            reusable = false;
            throw ex;
        } finally {
            if (reusable) {
                releaseStandardGzipCompressorContext(context);
            }
        }
    }

    /**
     * A pooled context keeps its original capacity; initialOutputCapacity matters only for a new
     * one.
     */
    private static WSZIPCompressorContext acquireWSZIPCompressorContext(int initialOutputCapacity) {
        WSZIPCompressorContext context = wsZIPCompressorPool.poll();
        if (context != null) {
            return context;
        }
        return new WSZIPCompressorContext(initialOutputCapacity);
    }

    private static void releaseWSZIPCompressorContext(WSZIPCompressorContext context) {
        wsZIPCompressorPool.offer(context);
    }

    private static StandardGzipCompressorContext acquireStandardGzipCompressorContext(int initialOutputCapacity) {
        StandardGzipCompressorContext context = standardGzipCompressorPool.poll();
        if (context != null) {
            return context;
        }
        return new StandardGzipCompressorContext(initialOutputCapacity);
    }

    private static void releaseStandardGzipCompressorContext(StandardGzipCompressorContext context) {
        standardGzipCompressorPool.offer(context);
    }

    /**
     * Holds one WSZIPOutputStream, set to abort on incompressible blocks, across uses. compress
     * resets the output, then writes and flushes without closing, so the stream remains usable for
     * the next pooled call.
     */
    private static final class WSZIPCompressorContext {
        private final ByteArrayOutputStream output;
        private final WSZIPOutputStream wszipOutputStream;

        private WSZIPCompressorContext(int initialOutputCapacity) {
            output = new ByteArrayOutputStream(Math.max(initialOutputCapacity, 64));
            wszipOutputStream = new WSZIPOutputStream(output, compressionForkJoinPool, GZIP_BLOCK_SIZE)
                    .setAbortOnIncompressibleBlock(true);
        }

        private byte[] compress(byte[] uncompressedPayload) throws IOException {
            output.reset();
            wszipOutputStream.write(uncompressedPayload);
            wszipOutputStream.flush();
            return output.toByteArray();
        }

        private void closeQuietly() {
            try {
                wszipOutputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each compress builds a new GZIPOutputStream with its own Deflater; only the output buffer is
     * reused, presized to payloadLength × 2 or 64. finish writes the gzip trailer before close.
     */
    private static final class StandardGzipCompressorContext {
        private final ReusableByteArrayOutputStream output;

        private StandardGzipCompressorContext(int initialOutputCapacity) {
            output = new ReusableByteArrayOutputStream(Math.max(initialOutputCapacity, 64));
        }

        private byte[] compress(byte[] uncompressedPayload, int initialOutputCapacity) throws IOException {
            output.reset();
            output.ensureCapacity(Math.max(initialOutputCapacity, 64));
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output, STANDARD_GZIP_STREAM_BUFFER_SIZE)) {
                gzipOutputStream.write(uncompressedPayload);
                gzipOutputStream.finish();
            }
            return output.toByteArray();
        }
    }

    /**
     * knownLengthBuffer only grows, up to the largest payloadLength seen. Each result is copied
     * into a new String, so reusing the buffers leaves earlier results intact.
     */
    private static final class DecompressionContext {
        private final ReusableByteArrayInputStream inputStream = new ReusableByteArrayInputStream();
        private final char[] streamBuffer = new char[GZIP_BLOCK_SIZE];
        private final StringBuilder streamBuilder = new StringBuilder(Math.max(1024, GZIP_BLOCK_SIZE * 2));
        private char[] knownLengthBuffer = new char[Math.max(1024, GZIP_BLOCK_SIZE)];

        /**
         * Reads into the reused array until payloadLength chars or end of stream, whichever comes
         * first. A negative payloadLength reads nothing and returns "".
         */
        private String decompressKnownLength(byte[] compressedPayload, int payloadLength, boolean useWSDecompression) throws IOException {
            ensureKnownLengthCapacity(payloadLength);
            char[] target = knownLengthBuffer;
            int totalRead = 0;
            try (Reader reader = createReader(compressedPayload, useWSDecompression)) {
                while (totalRead < payloadLength) {
                    int read = reader.read(target, totalRead, payloadLength - totalRead);
                    // Reader.read returns -1 at end of stream; it returns 0 only for a zero-length
                    // request, which the loop condition rules out.
                    if (read <= 0) break;
                    totalRead += read;
                }
            }
            return new String(target, 0, totalRead);
        }

        /**
         * The shared builder is cleared first and keeps its grown capacity for the next call.
         */
        private String decompressUnknownLength(byte[] compressedPayload, boolean useWSDecompression) throws IOException {
            streamBuilder.setLength(0);
            try (Reader reader = createReader(compressedPayload, useWSDecompression)) {
                int read;
                while ((read = reader.read(streamBuffer)) > 0) {
                    streamBuilder.append(streamBuffer, 0, read);
                }
            }
            return streamBuilder.toString();
        }

        /**
         * The reusable stream is pointed at the new array before wrapping; a bad gzip header
         * throws IOException here, from the GZIPInputStream constructor.
         */
        private Reader createReader(byte[] compressedPayload, boolean useWSDecompression) throws IOException {
            inputStream.resetBuffer(compressedPayload);
            if (useWSDecompression) {
                return new InputStreamReader(new WSZIPInputStream(inputStream, compressionForkJoinPool), StandardCharsets.UTF_8);
            }
            return new InputStreamReader(new GZIPInputStream(inputStream, STANDARD_GZIP_STREAM_BUFFER_SIZE), StandardCharsets.UTF_8);
        }

        private void ensureKnownLengthCapacity(int payloadLength) {
            if (knownLengthBuffer.length >= payloadLength) {
                return;
            }
            knownLengthBuffer = new char[payloadLength];
        }
    }

    /**
     * Raw deflate (nowrap true) at BEST_SPEED counts only compressed data, with no gzip header or
     * trailer. The buffer holds sampleSize + 128 bytes; if it still fills before the deflater
     * finishes, the result is false and full compression proceeds.
     */
    private static final class CompressionProbeContext {
        private final Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
        private byte[] outputBuffer;

        private CompressionProbeContext(int initialOutputCapacity) {
            outputBuffer = new byte[Math.max(initialOutputCapacity, 1024)];
        }

        /**
         * reset is required because the Deflater is reused on this thread. Example: 16,384 bytes
         * that deflate to 16,400 give savings of about -0.001, below 0.20, so the result is true.
         */
        private boolean isLikelyIncompressible(byte[] payload, int sampleSize, double minimumSavings) {
            ensureCapacity(sampleSize + 128);
            deflater.reset();
            deflater.setInput(payload, 0, sampleSize);
            deflater.finish();

            int compressedBytes = 0;
            while (!deflater.finished() && compressedBytes < outputBuffer.length) {
                int written = deflater.deflate(outputBuffer, compressedBytes, outputBuffer.length - compressedBytes);
                if (written <= 0) {
                    break;
                }
                compressedBytes += written;
            }

            if (!deflater.finished()) {
                return false;
            }

            double sampleSavings = 1.0D - ((double) compressedBytes / sampleSize);
            return sampleSavings < minimumSavings;
        }

        private void ensureCapacity(int requiredCapacity) {
            if (outputBuffer.length >= requiredCapacity) {
                return;
            }
            outputBuffer = new byte[requiredCapacity];
        }
    }

    private static DecompressionContext acquireDecompressionContext() {
        DecompressionContext context = decompressionContextPool.poll();
        if (context != null) {
            return context;
        }
        return new DecompressionContext();
    }

    private static void releaseDecompressionContext(DecompressionContext context) {
        decompressionContextPool.offer(context);
    }

    /**
     * Null or empty input gives "". An array exactly payloadLength long is raw UTF-8, and a
     * payloadLength of 0 goes to the unknown-length form. A decoding failure is logged and gives
     * "". The context always goes back to the pool, since each call builds a new reader.
     */
    public static String decompressString(byte[] compressedPayload, int payloadLength) {
        if (compressedPayload == null || compressedPayload.length == 0)
            return "";

        if (compressedPayload.length == payloadLength) {
            // Uncompressed data
            return new String(compressedPayload, StandardCharsets.UTF_8);
        }

        if (payloadLength == 0) // Length unknown, read until the end of the stream
            return decompressString(compressedPayload);

        // Decompress stream
        boolean useWSDecompression = shouldUseWSDecompression(compressedPayload, payloadLength);
        DecompressionContext context = acquireDecompressionContext();
        try {
            return context.decompressKnownLength(compressedPayload, payloadLength, useWSDecompression);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to decompress string", e);
            return "";
        } finally {
            releaseDecompressionContext(context);
        }
    }

    public static String decompressString(byte[] compressedPayload) {
        if (compressedPayload == null || compressedPayload.length == 0)
            return "";

        boolean useWSDecompression = shouldUseWSDecompression(compressedPayload);
        DecompressionContext context = acquireDecompressionContext();
        try {
            return context.decompressUnknownLength(compressedPayload, useWSDecompression);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to decompress string", e);
            return "";
        } finally {
            releaseDecompressionContext(context);
        }
    }

    /**
     * The two forms compare different values with the 65,536-byte threshold: here the expected
     * length, in the other the compressed array's length.
     */
    private static boolean shouldUseWSDecompression(byte[] compressedPayload, int payloadLength) {
        return USE_PARALLEL_GZIP_DECOMPRESSION && PARALLEL_GZIP_CORE_ELIGIBLE && isWSCompressed(compressedPayload) && payloadLength > PARALLEL_GZIP_DECOMPRESSION_THRESHOLD_BYTES;
    }

    private static boolean shouldUseWSDecompression(byte[] compressedPayload) {
        return USE_PARALLEL_GZIP_DECOMPRESSION && PARALLEL_GZIP_CORE_ELIGIBLE && isWSCompressed(compressedPayload) && compressedPayload != null && compressedPayload.length > PARALLEL_GZIP_DECOMPRESSION_THRESHOLD_BYTES;
    }

    /**
     * Only 'a' to 'z' (97 to 122) get a table digit; uppercase letters, digits and any other
     * character map to '0'.
     */
    private static char toNumber(char c){
        int index = (int)c - 97;
        if(index > -1 && index < 26){
            return SOUNDEX_MAP[((int)c) - 97];
        }else{
            return '0';
        }
    }

    /**
     * AtomicLong gives concurrent callers distinct values, starting at 0 in each JVM run.
     */
    public static long getSessionID(){
        return SESSION_ID_COUNTER.getAndIncrement();
    }

    public static long getTotalSessionID(){
        return SESSION_ID_COUNTER.get();
    }

    /**
     * Cuts at the first "..": "A1..3" gives "A1". A string that starts with ".." stays whole,
     * since only an index above 0 trims; null throws.
     */
    public static String trimGoogleOrderID(String orderID){
        int index = orderID.indexOf("..");
        if(index > 0){
            return orderID.substring(0,index);
        }else{
            return orderID;
        }
    }

    /**
     * Keys are parsed like extractLocalFromString. Keys with more than three parts print a message
     * and map to the default locale, so they overwrite one another; when two keys give the same
     * Locale, the last one visited wins.
     */
    public static HashMap<Locale, String> extractMap(JSONObject object){
        HashMap<Locale, String> result = new HashMap<>();
        object.keySet().forEach( key -> {
            String[] tokens = key.split("_");
            Locale locale = Locale.getDefault();
            switch (tokens.length) {
                case 1:
                    locale = new Locale(tokens[0]);
                    break;
                case 2:
                    locale = new Locale(tokens[0], tokens[1]);
                    break;
                case 3:
                    locale = new Locale(tokens[0], tokens[1], tokens[2]);
                    break;
                default:
                    System.out.println("Wrong locale format [" + key + "]");
                    break;
            }
            result.put(locale, object.getString(key));
        });
        return result;
    }

    public static void deleteDirectory(File directory) {
        try {
            deleteDirectoryOrThrow(directory);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to delete directory " + directory, ex);
        }
    }

    /**
     * A null or missing path returns at once. Files are deleted as they are visited, and each
     * directory after its contents. A path to a plain file is deleted as a file.
     */
    public static void deleteDirectoryOrThrow(File directory) throws IOException {
        if (directory == null || !directory.exists()) {
            return;
        }

        Files.walkFileTree(directory.toPath(), new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while listing this directory aborts the whole walk, leaving what
                // remains in place.
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        // A walk that ends normally but leaves the root in place still throws, so a normal return
        // means the path is gone.
        if (directory.exists()) {
            throw new IOException("Delete completed without removing " + directory);
        }
    }

    public static File toFile(File rootDirectory, EndpointID endpointID, boolean createPath) {
        return toFile(rootDirectory, endpointID.getFileName(), createPath);
    }

    public static File toFile(File rootDirectory, FederationID federationID, boolean createPath) {
        return toFile(rootDirectory, federationID.getFileName(), createPath);
    }

    public static File toFile(File rootDirectory, ConversationID conversationID, boolean createPath) {
        return toFile(rootDirectory, conversationID.getFileName(), createPath);
    }

    /**
     * A name with dashes turns each dash into a directory break: "ab-cd" gives root/ab/cd/ab-cd.
     * Other names are cut into 8-char directories: "abcdefghij" gives root/abcdefgh/ij/abcdefghij.
     * The returned File keeps the full name.
     */
    public static File toFile(File rootDirectory, String fileName, boolean createPath) {
        File target;

        if(fileName.contains("-")){
            target = new File(rootDirectory, fileName.replace("-", File.separator));
        }else{
            StringJoiner joiner = new StringJoiner(File.separator);
            // \G anchors the lookbehind at the end of the previous match, so the split falls after
            // every eighth character and consumes none.
            for(String s : fileName.split("(?<=\\G.{8})")) { //Split the file name into directory names of 8 characters
                joiner.add(s);
            }
            target = new File(rootDirectory, joiner.toString() );

        }
        // Only the directory chain is made, never the file; mkdirs is false if it already exists,
        // so only new chains are logged.
        if (createPath)
            if(target.mkdirs())
                LOG.log(Level.FINER, "Created directory {0}", target);

        return new File(target, fileName);
    }

    /**
     * Collects regular files at any depth, leaving out every directory, the root included. A
     * parallel walk can throw UncheckedIOException mid-stream; any failure triggers one sequential
     * retry, and a second failure gives an empty list.
     */
    public static List<Path> getFilesFromDirectory(File directory, boolean multiThreaded){
        try {
            try (Stream<Path> walk = Files.walk(directory.toPath())) {
                if (multiThreaded)
                    return walk.parallel().filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
                else
                    return walk.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
            }
        } catch (UncheckedIOException | IOException e) {
            try (Stream<Path> walk = Files.walk(directory.toPath())) {
                LOG.log(Level.INFO, "PARALLEL FILE READING FAILURE, trying single threaded");
                return walk.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
            } catch (IOException e1) {
                LOG.log(Level.SEVERE, "IOException caused this");
                e1.printStackTrace();
            } catch (UncheckedIOException e1) {
                LOG.log(Level.SEVERE, "UncheckIOException caused this");
                e1.getCause().printStackTrace();
            }
            return new ArrayList<>();
        }
    }

    /**
     * list() returns null for a non-directory or unreadable path, and that counts as empty; a
     * thrown exception counts as not empty.
     */
    public static boolean isDirectoryEmpty(File directory) {
        try {
            String[] files = directory.list();
            return (files == null || files.length == 0);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Because of the null rule, delete() may also run on a plain file.
     */
    public static boolean deleteDirectoryIfEmpty(File directory) {
        if (isDirectoryEmpty(directory))
            return directory.delete();

        return false;
    }

    /**
     * Adds up the sizes of entries passed to visitFile; directories add nothing. Unreadable
     * entries are skipped, and a failed walk is logged and gives 0, so 0 can mean either empty or
     * failed.
     */
    public static long getSizeOfDirectory(File directory) {
        try {
            final AtomicLong total = new AtomicLong();
            Files.walkFileTree(directory.toPath(), new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    total.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException exc) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
            return total.get();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault while trying to calculate directory size", ex);
            return 0;
        }
    }
}
