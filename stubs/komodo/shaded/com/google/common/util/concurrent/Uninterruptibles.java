// Stand-in for the unavailable internal library's shaded Guava: hands on to Guava's own.
package komodo.shaded.com.google.common.util.concurrent;

import java.util.concurrent.TimeUnit;

public final class Uninterruptibles {
	private Uninterruptibles() {
	}

	public static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
		com.google.common.util.concurrent.Uninterruptibles.sleepUninterruptibly(sleepFor, unit);
	}
}
