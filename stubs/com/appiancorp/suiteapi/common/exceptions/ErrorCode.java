// Stand-in for the unavailable internal library: only the members this project calls.
package com.appiancorp.suiteapi.common.exceptions;

public enum ErrorCode {
	GENERIC_ERROR
}
