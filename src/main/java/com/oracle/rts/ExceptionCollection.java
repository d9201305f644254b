/*
 * Gathers RuntimeExceptions and Errors in a set and, only if any were added, throws them together
 * as one ParallelError.
 */
package com.oracle.rts;

import java.util.HashSet;
import java.util.Set;

class ExceptionCollection {
    void addException(RuntimeException e) {
	exceptions.add(e);
    }
    void addException(Error e) {
	exceptions.add(e);
    }
    
    void rethrow() {
	if (exceptions.size() > 0) {
	    throw new ParallelError(exceptions);
	}
    }
    
    private Set<Throwable> exceptions = new HashSet<Throwable>();
}
