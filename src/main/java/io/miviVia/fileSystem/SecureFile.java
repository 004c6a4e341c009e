package io.miviVia.fileSystem;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A named unit of the secure file system. Its content is held as text (JSON text for the JSON
 * forms) and is written encrypted by SecureFileSystem, inside a Payload, when saved. Two secure
 * files are equal when their names are, so a newer copy replaces an older one waiting to be saved.
 */
public final class SecureFile {
    private String fileName;
    /**
     * Volatile, so content set on one thread is visible to the executor threads that save the
     * file.
     */
    private volatile String data;

    public SecureFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The name is the equality and hash key. Renaming a file held in a hash-based collection
     * leaves it under its old hash.
     */
    public SecureFile setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public boolean isEmpty() {
        // Both null and "" count as empty, so neither is handed to the JSON parsers.
        return data == null || data.isEmpty();
    }

    public String getString() {
        return data;
    }

    public void putString(String string) {
        data = string;
    }

    public void putData(byte[] bytes) {
        // Bytes are decoded as UTF-8. Invalid sequences become replacement characters.
        data = new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The content as stored in a Payload; fromString reads it back.
     */
    public String getData() {
        return data;
    }

    public static SecureFile fromString(String data) {
        // The name is left null. SecureFileSystem sets it with setFileName after reading.
        SecureFile result = new SecureFile(null);
        result.data = data;
        return result;
    }

    /**
     * @return the content parsed as an object, or an empty object when there is no content
     */
    public JSONObject getJSONObject() {
        return isEmpty() ? new JSONObject() : new JSONObject(data);
    }

    public JSONArray getJSONArray() {
        return isEmpty() ? new JSONArray() : new JSONArray(data);
    }

    public void putJSON(JSONObject json) {
        data = json.toString(0);
    }

    public void putJSON(JSONArray json) {
        data = json.toString(0);
    }

    /**
     * Queues the file to be written; SecureFileSystem coalesces saves that come close together.
     */
    public void save() {
        SecureFileSystem.queueSecureFileToSave(this);
    }

    /**
     * Saves the file and writes every queued secure file to disk now.
     */
    public void close() {
        save();
        SecureFileSystem.flushSecureFiles();
    }

    public boolean delete() {
        return SecureFileSystem.deleteSecureFile(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecureFile other && Objects.equals(fileName, other.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileName);
    }
}
