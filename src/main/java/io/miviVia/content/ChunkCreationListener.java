package io.miviVia.content;

/**
 * Progress of splitting a file into chunks (see the chunk events of MessageChangeEvent).
 */
public interface ChunkCreationListener {

    /**
     * Every callback carries the root chunk ID, so one listener can follow several files at once.
     */
    void chunkFailed(RootChunkID rootChunkID);

    void notEnoughDiskSpace(RootChunkID rootChunkID, long spaceNeeded, long spaceAvailable);

    void chunkCreated(String fileName, RootChunkID rootChunkID, long totalChunks, long offset, long read);

    void chunkCreationCompleted(RootChunkID rootChunkID, long totalChunks);
}
