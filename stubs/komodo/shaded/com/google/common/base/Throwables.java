// Stand-in for the unavailable internal library's shaded Guava: hands on to Guava's own.
package komodo.shaded.com.google.common.base;

import java.util.List;

public final class Throwables {
	private Throwables() {
	}

	public static List<Throwable> getCausalChain(Throwable throwable) {
		return com.google.common.base.Throwables.getCausalChain(throwable);
	}
}
