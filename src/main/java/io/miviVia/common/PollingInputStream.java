package io.miviVia.common;

import io.miviVia.MiviVia;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * A polling input stream implementation that provides timeout functionality and thread
 * interruption handling. 
 * 
 * <p>This class wraps an existing input stream and adds the ability to specify
 * a timeout period for read operations. It will wait ({@code POLLING_INTERVAL}ms at a time) 
 * for data to become available on the underlying stream until either 
 * data arrives, the timeout is reached, or the stream is closed.</p>
 * 
 * <p>If the timeout is reached the read throw an IOException.</p>
 * 
 * <p>The implementation uses polling with a small sleep interval to check for
 * available data.</p>
 * 
 * <h3>Usage Example:</h3>
 * <pre>
 * // Create with a FileInputStream that will timeout after 1000ms
 * InputStream file = new FileInputStream("somefile.txt");
 * PollingInputStream pollingStream = new PollingInputStream(file, 1000, TimeUnit.MILLISECONDS);
 * </pre>
 * 
 */
public final class PollingInputStream  extends InputStream {
	/** 
	 * The interval in milliseconds to wait between polling the underlying
	 * stream for available data. Set to 10ms.
	 */
	private static final long POLLING_INTERVAL = TimeUnit.MILLISECONDS.toMillis(10);
	
	/** 
	 * The absolute time (in milliseconds since Unix epoch) when this stream
	 * will timeout if no data becomes available. Calculated at construction
	 * time by adding the timeout period to {@code MiviVia.getSystemCurrentTimeMillis()}.
	 */
	private final long timeout;
	
	/** 
	 * The underlying InputStream that this wrapper delegates reads to.
	 */
	private final InputStream inputStream;
	
	/**
	 * Flag indicating whether this stream is still active and should continue
	 * reading. Set to false by {@link #close()} to terminate polling loops.
	 */
	private boolean keepRunning = true;
	
	/**
	 * Creates a new polling input stream that wraps the given input stream
	 * with timeout functionality.
	 * 
	 * <p>The timeout is calculated from the current system time plus the
	 * specified timeout duration in the given time unit. This calculation
	 * is performed once at construction time.</p>
	 * 
	 * @param inputStream the underlying input stream to wrap
	 * @param timeout the timeout duration
	 * @param timeUnit the time unit for the timeout duration
	 */
	public PollingInputStream(InputStream inputStream, long timeout, TimeUnit timeUnit) {
		// The deadline is fixed once, so it limits the stream's whole life rather than each read.
		// With 1000 ms, an empty read 1.2 s after construction throws immediately.
		this.timeout = MiviVia.getSystemCurrentTimeMillis() + timeUnit.toMillis(timeout);
		this.inputStream = inputStream;
	}

	/**
	 * Reads the next byte of data from the input stream with timeout checking.
	 * 
	 * The method polls the underlying stream at {@code POLLING_INTERVAL}ms intervals to see
	 * if data is available, checking for timeout and thread interruption while waiting.
	 * 
	 * <p>The method will stop waiting in one of three ways:</p>
	 * <ul>
	 *   <li>Data becomes available and is returned</li>
	 *   <li>Stream is closed (the underlying stream is read directly)</li>
	 *   <li>Timeout is reached (throws IOException)</li>
	 * </ul>
	 * 
	 * @return the next byte of data, or -1 if the end of stream is reached
	 * @throws IOException if the timeout is reached or an I/O error occurs
	 */
	@Override
	public int read() throws IOException {
		// Waits while nothing is reported available. A stream that reports 0 at its end is waited
		// on until the deadline.
		while (keepRunning && inputStream.available() == 0) {
			if (MiviVia.getSystemCurrentTimeMillis() > timeout) {
				throw new IOException("Read operation timeout");
			}
			try {
				// Thread.sleep clears the interrupt status when it throws, and the interrupt is
				// reported as an IOException.
				Thread.sleep(POLLING_INTERVAL);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while waiting to read", e);
			}
		}
		// Reached once data is available or after close. From here the underlying read may still
		// block.
		return this.inputStream.read();
	}

	/**
	 * Closes the input stream and stops the polling mechanism.
	 * 
	 * <p>Setting {@code keepRunning} to false causes any active polling loops
	 * in the {@link #read()} method to terminate, preventing the stream from
	 * waiting for additional data.
	 */
	@Override
	public void close() throws IOException {
		// InputStream.close does nothing, so the wrapped stream is not closed here; only the
		// polling stops.
		this.keepRunning = false;
		super.close();
	}
}
