// Stand-in for the unavailable internal library: only the members this project calls.
package com.appiancorp.suiteapi.common.exceptions;

import java.util.Arrays;

public class TalsatraRuntimeException extends RuntimeException {
	public TalsatraRuntimeException(ErrorCode errorCode, Object[] args) {
		super(errorCode + " " + Arrays.toString(args),
			args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null);
	}
}
