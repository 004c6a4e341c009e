package io.miviVia.security;

/**
 * Receives one hint per call as a zeroization procedure advances.
 */
public interface ZeroizationListener
{
	/**
	 * The code for your component should track the progress of your zeroization
	 * procedure by sending hints from the zeroizer before and after each step.
	 *
	 * @param hint the current zeroization step
	 */
	public void zeroizationUpdate(ZeroizationHint hint);
}
