package io.miviVia.common;

/**
 * Receives the number of write-backs and the total capacity gathered since the previous flush.
 */
public interface CapacityLimitedWriteBackHandler {
	/**
	 * Handler to do a write back on the underlying
	 * @param numberOfWriteBacks Number of write backs
	 * @param capacity           Capacity of the write backs
	 */
	void doWriteBack(long numberOfWriteBacks, long capacity);
}
