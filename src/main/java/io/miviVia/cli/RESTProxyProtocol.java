/*
 * Turns RESTProxyHttpRequest and RESTProxyHttpResponse records into byte arrays for a conduit, and
 * back again. The encoders write a header through start() and then each record field in
 * declaration order. The decoders check that header with open() and read the same fields in the
 * same order, so a change to the field order on one side must be made on the other side too.
 * isResponse lets a receiver sort incoming frames before it decodes them.
 */
package io.miviVia.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes REST proxy requests and responses as conduit frames. A frame starts with the magic bytes "MVRP"
 * and a kind byte, so it can be told apart from other conduit traffic; strings, header lists and the body
 * follow as length-prefixed fields (length -1 for null).
 */
public final class RESTProxyProtocol {
    /**
     * Shared by start, isKind and open: a frame begins with these 4 bytes and then one kind byte,
     * so the payload starts at offset 5.
     */
    private static final byte[] MAGIC = {'M', 'V', 'R', 'P'};
    private static final byte REQUEST = 1;
    private static final byte RESPONSE = 2;

    private RESTProxyProtocol() {
    }

    /**
     * Checks only the 5-byte header, not whether the rest of the frame decodes, so decodeResponse
     * may still throw on a truncated frame.
     */
    public static boolean isResponse(byte[] frame) {
        return isKind(frame, RESPONSE);
    }

    public static byte[] encodeRequest(RESTProxyHttpRequest request) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = start(bytes, REQUEST)) {
            writeString(out, request.requestID());
            writeString(out, request.method());
            writeString(out, request.path());
            writeString(out, request.rawQuery());
            writeHeaders(out, request.headers());
            writeBytes(out, request.body());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Read after the try block, so the closed DataOutputStream has already flushed into the
        // buffer. A response with ID "a", status 200, no headers and a null body is 22 bytes: 5
        // for the header, 4+1 for the ID, 4 for the status, 4 for the header count and 4 for the
        // body length of -1.
        return bytes.toByteArray();
    }

    public static byte[] encodeResponse(RESTProxyHttpResponse response) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = start(bytes, RESPONSE)) {
            writeString(out, response.requestID());
            out.writeInt(response.status());
            writeHeaders(out, response.headers());
            writeBytes(out, response.body());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    public static RESTProxyHttpRequest decodeRequest(byte[] frame) throws IOException {
        DataInputStream in = open(frame, REQUEST);
        // Java evaluates constructor arguments from left to right, so these reads happen in the
        // order encodeRequest wrote the fields.
        return new RESTProxyHttpRequest(readString(in), readString(in), readString(in), readString(in), readHeaders(in), readBytes(in));
    }

    public static RESTProxyHttpResponse decodeResponse(byte[] frame) throws IOException {
        DataInputStream in = open(frame, RESPONSE);
        return new RESTProxyHttpResponse(readString(in), in.readInt(), readHeaders(in), readBytes(in));
    }

    private static boolean isKind(byte[] frame, byte kind) {
        // The frame must be longer than the magic so that the kind byte exists; null and a bare
        // 4-byte "MVRP" are rejected instead of being indexed out of range.
        if (frame == null || frame.length <= MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (frame[i] != MAGIC[i]) {
                return false;
            }
        }
        return frame[MAGIC.length] == kind;
    }

    private static DataOutputStream start(ByteArrayOutputStream bytes, byte kind) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(MAGIC);
        out.writeByte(kind);
        return out;
    }

    private static DataInputStream open(byte[] frame, byte kind) throws IOException {
        if (!isKind(frame, kind)) {
            throw new IOException("Not a REST proxy " + (kind == REQUEST ? "request" : "response") + " frame");
        }
        // Skips the magic and the kind byte, so reading starts at the first length-prefixed field.
        return new DataInputStream(new ByteArrayInputStream(frame, MAGIC.length + 1, frame.length - MAGIC.length - 1));
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(value.length);
            out.write(value);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length reads as null, not only the -1 that writeBytes writes.
        if (length < 0) {
            return null;
        }
        // readNBytes returns fewer bytes when the frame ends early, and the length check turns
        // that short read into an EOFException instead of a silently shortened value.
        byte[] value = in.readNBytes(length);
        if (value.length != length) {
            throw new EOFException("Truncated REST proxy frame");
        }
        return value;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        writeBytes(out, value != null ? value.getBytes(StandardCharsets.UTF_8) : null);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] value = readBytes(in);
        return value != null ? new String(value, StandardCharsets.UTF_8) : null;
    }

    private static void writeHeaders(DataOutputStream out, Map<String, List<String>> headers) throws IOException {
        // A null map or a null value list is written as empty, so after decoding it comes back as
        // an empty map or list, never as null.
        Map<String, List<String>> map = headers != null ? headers : Map.of();
        out.writeInt(map.size());
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            writeString(out, entry.getKey());
            List<String> values = entry.getValue() != null ? entry.getValue() : List.of();
            out.writeInt(values.size());
            for (String value : values) {
                writeString(out, value);
            }
        }
    }

    private static Map<String, List<String>> readHeaders(DataInputStream in) throws IOException {
        int count = in.readInt();
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String name = readString(in);
            int valueCount = in.readInt();
            List<String> values = new ArrayList<>();
            for (int j = 0; j < valueCount; j++) {
                values.add(readString(in));
            }
            // The map keeps headers in the order they were written, and a null name from
            // readString is kept as a null key.
            headers.put(name, values);
        }
        return headers;
    }
}
