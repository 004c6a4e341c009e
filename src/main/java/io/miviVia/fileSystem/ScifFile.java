/*
 * Keeps one named file's contents either as an in-memory buffer (pendingData) or as a reference to
 * a persisted message (rootMessageID), with the buffer taking precedence on every read. The put
 * methods replace the buffer and mark the file dirty; save, close and flush hand it to
 * ScifFileSystem's save queue. The file system persists it by calling openForPersist and later
 * setRootMessageID, which releases the buffer only if no newer data arrived meanwhile. Two
 * instances are equal when their file names are equal.
 */
package io.miviVia.fileSystem;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.policy.LifeCyclePolicy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * A SCIF file represents a single file stored in the ScifFileSystem.
 * File data is persisted lazily.
 */
public final class ScifFile {

    private final String fileName;

    /** Points to the root message holding the persisted data. */
    MessageID rootMessageID;

    /** Buffered data not yet persisted. */
    byte[] pendingData;

    /** The buffer handed to the last persist. */
    private byte[] persistingData;

    /**
     * Set by putData and cleared by save, setRootMessageID or clearPendingForStream; close and
     * flush queue a save only while it is set.
     */
    private boolean dirty;
    private LifeCyclePolicy lifeCyclePolicy;

    ScifFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return ScifFileSystem.openInputStream(this);
    }

    public OutputStream getOutputStream() {
        return ScifFileSystem.openOutputStream(this);
    }

    public void putData(byte[] data) {
        // Once data is persisted, any put replaces it; otherwise an identical buffer is skipped,
        // so putting null into a fresh file, or equal bytes again, leaves it clean.
        if (rootMessageID != null || !Arrays.equals(pendingData, data)) {
            pendingData = data;
            rootMessageID = null;
            dirty = true;
        }
    }

    public void putString(String string) {
        putData(string.getBytes());
    }

    public String getString() {
        byte[] d = getData();
        // Empty and missing data both read as null.
        return (d != null && d.length > 0) ? new String(d) : null;
    }

    public void putJSON(JSONObject json) {
        putData(json.toString(0).getBytes());
    }

    public void putJSON(JSONArray json) {
        putData(json.toString(0).getBytes());
    }

    public JSONObject getJSONObject() {
        byte[] d = getData();
        // With no data an empty object is returned instead of null; empty bytes still go to the
        // JSON parser.
        return (d != null) ? new JSONObject(new String(d)) : new JSONObject();
    }

    public JSONArray getJSONArray() {
        byte[] d = getData();
        return (d != null) ? new JSONArray(new String(d)) : new JSONArray();
    }

    public byte[] getData() {
        if (pendingData != null) {
            return pendingData;
        }
        if (rootMessageID != null) {
            return ScifFileSystem.loadFileDataFromMessage(rootMessageID);
        }
        return null;
    }

    public long length() {
        if (pendingData != null) {
            return pendingData.length;
        }
        if (rootMessageID != null) {
            return ScifFileSystem.getFileSize(rootMessageID);
        }
        return 0;
    }

    public boolean isEmpty() {
        if (pendingData != null) {
            return pendingData.length == 0;
        }
        if (rootMessageID != null) {
            return ScifFileSystem.getFileSize(rootMessageID) == 0;
        }
        return true;
    }

    public ScifFile setLifeCyclePolicy(LifeCyclePolicy policy) {
        lifeCyclePolicy = policy;
        return this;
    }

    public LifeCyclePolicy getLifeCyclePolicy() {
        return lifeCyclePolicy;
    }

    public void save() {
        // Dirty is cleared before queueing, so repeated close calls queue this file only once
        // until it is changed again.
        dirty = false;
        ScifFileSystem.queueScifFileToSave(this);
    }

    public void close() {
        if (dirty) {
            save();
        }
    }

    public void flush() {
        if (dirty) {
            save();
        }
        // Runs even when nothing was dirty, so it also pushes out saves queued earlier.
        ScifFileSystem.flushScifFiles();
    }

    public boolean delete() {
        return ScifFileSystem.deleteScifFile(this);
    }

    // --- package-internal ---

    void setRootMessageID(MessageID id) {
        // Called once data is persisted: the stored message becomes the only source and the buffer
        // is released, unless newer data was put while it was being persisted.
        this.rootMessageID = id;
        // Reference comparison, not contents: if putData swapped in another array after
        // openForPersist, that newer buffer stays pending and dirty.
        if (pendingData == persistingData) {
            this.pendingData = null;
            this.dirty = false;
        }
        persistingData = null;
    }

    InputStream openForPersist() {
        // Remembers which buffer is being persisted, so setRootMessageID can tell whether it was
        // replaced meanwhile.
        persistingData = pendingData;
        return new ByteArrayInputStream(pendingData != null ? pendingData : new byte[0]);
    }

    boolean hasPendingData() {
        return pendingData != null;
    }

    void clearPendingForStream() {
        // Drops the buffer and the dirty flag but leaves rootMessageID unchanged.
        this.pendingData = null;
        this.dirty = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(fileName, ((ScifFile) o).fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileName);
    }
}
