/*
 * Packs one file or directory's metadata and destination path into a fixed binary record and reads
 * it back with ByteBuffer. The record holds four longs (creation, modification and access times in
 * milliseconds, and length), three flag bytes, an int byte count, and the UTF-8 path bytes. The
 * constructor reads these values from the file system at the source path, and writeStarBundleEntry
 * and readStarBundleEntry use the same field order.
 */
package io.miviVia.message;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

public class StarBundleEntry
{
	public long creationTime;
	public long lastModifiedTime;
	public long lastAccessedTime;
	public long length;
	public boolean directory;
	public boolean canWrite;
	public boolean canExecute;
	public byte[] toPathNameBytes;
	public String toPathName;

	private StarBundleEntry()
	{}

	public StarBundleEntry(String fromPathName, String toPathName)
	{
		try
		{
			File file = new File(fromPathName);

			this.toPathName = toPathName;
			this.toPathNameBytes = toPathName.getBytes("UTF-8");
			this.directory = file.isDirectory();
			// Directories always record length 0 whatever the file system reports.
			this.length = this.directory ? 0 : file.length();
			this.canWrite = file.canWrite();
			this.canExecute = file.canExecute();

			// Read the basic file attributes
			BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

			this.creationTime = basicFileAttributes.creationTime().toMillis();
			this.lastModifiedTime = basicFileAttributes.lastModifiedTime().toMillis();
			this.lastAccessedTime = basicFileAttributes.lastAccessTime().toMillis();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public int size()
	{
		// 39 is 4 longs × 8 + 3 flag bytes + 4 length bytes; a 3-byte path like "a/b" gives 42.
		return 39 + this.toPathNameBytes.length;
	}

	// Method to convert boolean to byte
	private static byte booleanToByte(boolean value)
	{
		return (byte) (value ? 1 : 0);
	}

	// Method to convert byte to boolean
	private static boolean byteToBoolean(byte value)
	{
		return value != 0;
	}

	public void writeStarBundleEntry(ByteBuffer bb)
	{
		bb.putLong(this.creationTime);
		bb.putLong(this.lastModifiedTime);
		bb.putLong(this.lastAccessedTime);
		bb.putLong(this.length);
		bb.put(booleanToByte(this.directory));
		bb.put(booleanToByte(this.canWrite));
		bb.put(booleanToByte(this.canExecute));
		// The byte count goes before the path so the reader knows how many bytes to take.
		bb.putInt(this.toPathNameBytes.length);
		bb.put(this.toPathNameBytes);
	}

	public static StarBundleEntry readStarBundleEntry(ByteBuffer bb)
	{
		StarBundleEntry result = new StarBundleEntry();

		try
		{
			result.creationTime = bb.getLong();
			result.lastModifiedTime = bb.getLong();
			result.lastAccessedTime = bb.getLong();
			result.length = bb.getLong();
			result.directory = byteToBoolean(bb.get());
			result.canWrite = byteToBoolean(bb.get());
			result.canExecute = byteToBoolean(bb.get());

			int pathNameLength = bb.getInt();

			// A negative or oversized count would make the array allocation or the read fail, so
			// it is rejected before either happens.
			if (pathNameLength < 0 || pathNameLength > bb.remaining())
				throw new BufferUnderflowException();
			
			result.toPathNameBytes = new byte[pathNameLength];
			bb.get(result.toPathNameBytes);
			result.toPathName = new String(result.toPathNameBytes, "UTF-8");

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString()
	{
		return "StarBundleEntry{" + "creationTime=" + creationTime + ", lastModifiedTime=" + lastModifiedTime + ", lastAccessedTime=" + lastAccessedTime + ", length=" + length + ", directory=" + directory + ", canWrite=" + canWrite + ", canExecute=" + canExecute + ", toPathName='" + toPathName + '\'' + '}';
	}

	// Method to convert StarBundleEntry object to byte array
	public byte[] toByteArray()
	{
		// The array is sized exactly by size(), so the write fills it completely and uses the
		// default big-endian order.
		byte[] result = new byte[size()];
		ByteBuffer bb = ByteBuffer.wrap(result);
		writeStarBundleEntry(bb);
		return result;
	}

	// Static method to construct StarBundleEntry object from byte array
	public static StarBundleEntry fromByteArray(byte[] byteArray)
	{
		ByteBuffer bb = ByteBuffer.wrap(byteArray);
		return readStarBundleEntry(bb);
	}
}
