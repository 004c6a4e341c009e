/*
 * Collects everything needed to send one file: source and destination names, type, and the data as
 * either a stream or a byte array. It also holds content ratings, an optional thumbnail,
 * timestamps, permissions, and distribution and export settings. Callers build it with one of two
 * constructors and then chain the setters, each of which assigns one field and returns the same
 * instance. Apart from setThumbnail, which rejects null arguments, neither the constructors nor
 * the setters validate their input or check that fields agree with each other.
 */
package io.miviVia.content;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.message.FileExportStrategy;
import io.miviVia.policy.DistributionPolicy;

import java.io.InputStream;
import java.util.Arrays;

public final class ContentDescriptor {

    public String fromFileName;                          /* The name of the source file. */
    public FileType fileType;                       /* The type of file data to be transported. */
    /**
     * Each constructor fills only one of inputStream and content; the other stays null until a
     * setter assigns it.
     */
    public InputStream inputStream;
    public byte[] content;
    public String toFileName;               /* The name under which the file data will be written at its destination. Defaults to fromFileName. */

    /**
     * Both ratings start at U, the least restrictive level of ContentRating, until a setter
     * changes them.
     */
    public ContentRating fileContentRating = ContentRating.U;

    public byte[] thumbnail;                   /* If an image of the content is available, it will be provided here. */
    public ContentRating thumbnailContentRating = ContentRating.U;
    public String thumbnailMIMEType;                      /* Set by calling setThumbnail */
    /**
     * Both timestamps are taken from the OS adapter at construction, so MiviVia.getInstance()
     * must be set up before any descriptor is made.
     */
    public long whenCreated = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
    public long lastChanged = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
    public DistributionPolicy distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    /**
     * Created fresh with each descriptor and final, so no setter can replace it; the descriptor
     * carries its own root chunk ID from construction on.
     */
    public final RootChunkID rootChunkID = new RootChunkID();
    public String contentDescription = "";

    public boolean transferToMyFederation = false;

    public boolean writePermission = true;
    public boolean executePermission = false;
    /**
     * These three file times stay 0 unless their setters are called, unlike whenCreated and
     * lastChanged, which take the clock reading at construction.
     */
    public long creationTime;
    public long lastModifiedTime;
    public long lastAccessTime;

    public FileExportStrategy fileExportStrategy = FileExportStrategy.DEFAULT_FILE_EXPORT_STRATEGY;

    /**
     * Stream-based constructor: content remains null and isInputStream reports true.
     */
    public ContentDescriptor(String fromFileName, FileType fileType, InputStream inputStream) {
        this.fromFileName = fromFileName;
        this.toFileName = fromFileName;
        this.fileType = fileType;
        this.inputStream = inputStream;
    }

    /**
     * Byte-array constructor: inputStream remains null, so isInputStream reports false unless
     * setInputStream is called later.
     */
    public ContentDescriptor(String fromFileName, FileType fileType, byte[] content) {
        this.fromFileName = fromFileName;
        this.toFileName = fromFileName;
        this.fileType = fileType;
        this.content = content;
    }

    /**
     * Tests only the stream. If both a stream and content have been set, this still returns true.
     */
    public boolean isInputStream() {
        return inputStream != null;
    }

    public ContentDescriptor setToFileName(String toFileName) {
        this.toFileName = toFileName;
        return this;
    }

    public ContentDescriptor setCreateTime(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public ContentDescriptor setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
        return this;
    }

    public ContentDescriptor setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
        return this;
    }

    public ContentDescriptor setWritePermission(boolean writePermission) {
        this.writePermission = writePermission;
        return this;
    }

    public ContentDescriptor setExecutePermission(boolean executePermission) {
        this.executePermission = executePermission;
        return this;
    }

    public ContentDescriptor setTransferToMyFederation(boolean value) {
        this.transferToMyFederation = value;
        return this;
    }

    public ContentDescriptor setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public ContentDescriptor setDistributionPolicy(DistributionPolicy distributionPolicy) {
        this.distributionPolicy = distributionPolicy;
        return this;
    }

    /**
     * The toFileName default is copied once in the constructor, so changing the source name here
     * leaves toFileName as it was. Call setToFileName as well when both should change.
     */
    public ContentDescriptor setFromFileName(String fromFileName) {
        this.fromFileName = fromFileName;
        return this;
    }

    public ContentDescriptor setFileContentRating(ContentRating fileContentRating) {
        this.fileContentRating = fileContentRating;
        return this;
    }

    public ContentDescriptor setFileContentType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public ContentDescriptor setWhenCreated(long whenCreated) {
        this.whenCreated = whenCreated;
        return this;
    }

    public ContentDescriptor setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
        return this;
    }

    public ContentDescriptor setThumbnailContentRating(ContentRating thumbnailContentRating) {
        this.thumbnailContentRating = thumbnailContentRating;
        return this;
    }

    /**
     * Rejects a null in either argument with MiviViaException before assigning anything, so this
     * method always sets the thumbnail and its MIME type as a pair. The thumbnail rating is set
     * separately through setThumbnailContentRating.
     */
    public ContentDescriptor setThumbnail(String thumbnailMIMEType, byte[] thumbnail) {
        if (thumbnailMIMEType == null || thumbnail == null) {
            throw new MiviViaException("Illegal parameter in setThumbnail, contentType and thumbnail must both be set to non-null values");
        }
        this.thumbnailMIMEType = thumbnailMIMEType;
        this.thumbnail = thumbnail;
        return this;
    }

    /**
     * Setting a stream does not clear content, so a descriptor built from bytes can end up holding
     * both.
     */
    public ContentDescriptor setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public ContentDescriptor setContent(byte[] content) {
        this.content = content;
        return this;
    }

    /**
     * Encodes with the platform default charset. A null string throws NullPointerException here
     * rather than leaving content null.
     */
    public ContentDescriptor setContent(String content) {
        this.content = content.getBytes();
        return this;
    }

    public ContentDescriptor setFileExportStrategy(FileExportStrategy fileExportStrategy) {
        this.fileExportStrategy = fileExportStrategy;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte of content and thumbnail, so the string grows with the
        // data size; a 1000-byte content lists 1000 numbers.
        return "ContentDescriptor{" +
                "fileName='" + fromFileName + '\'' +
                ", fileType=" + fileType +
                ", inputStream=" + inputStream +
                ", content=" + Arrays.toString(content) +
                ", toFileName='" + toFileName + '\'' +
                ", fileContentRating=" + fileContentRating +
                ", thumbnail=" + Arrays.toString(thumbnail) +
                ", thumbnailContentRating=" + thumbnailContentRating +
                ", thumbnailMIMEType='" + thumbnailMIMEType + '\'' +
                ", whenCreated=" + whenCreated +
                ", lastChanged=" + lastChanged +
                ", distributionPolicy=" + distributionPolicy +
                ", rootChunkID=" + rootChunkID +
                ", contentDescription='" + contentDescription + '\'' +
                ", transferToMyFederation=" + transferToMyFederation +
                ", writePermission=" + writePermission +
                ", executePermission=" + executePermission +
                ", creationTime=" + creationTime +
                ", lastModifiedTime=" + lastModifiedTime +
                ", lastAccessTime=" + lastAccessTime +
                ", fileExportStrategy=" + fileExportStrategy +
                '}';
    }
}
