package com.oracle.rts;

/** Job state error that may occur when manipulating a job in an
 * unexpected state */
public class JobStateError extends Error {
	/**
	 * An Error rather than a checked exception, so callers need not declare it. Only this package
	 * can create it.
	 */
	JobStateError(String message) {
		super(message);
	}
}
