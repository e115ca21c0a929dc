// Stand-in for the unavailable internal library: only the members this project calls.
package com.appiancorp.common.monitoring;

/**
 * Starts timing when made.
 */
public class Stopwatch {
	private final long startNanos = System.nanoTime();

	/**
	 * @return the milliseconds since this stopwatch was made
	 */
	public long measureMillis() {
		return (System.nanoTime() - startNanos) / 1_000_000;
	}
}
