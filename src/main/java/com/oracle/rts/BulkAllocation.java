/*
 * Wraps one native address handed out by a BulkAllocator. deallocate returns the block to that
 * allocator and then zeroes the address, so the asserts in any later call fail. toString prints
 * either the hex address or a stable sequence number.
 */
package com.oracle.rts;

import java.util.HashMap;

public class BulkAllocation implements Allocation {

    BulkAllocation(BulkAllocator b, long nativeAddr) {
	bulkAllocator = b;
        this.nativeAddr = nativeAddr;
	assert this.nativeAddr != 0;
    }
    
    public void deallocate() {
	assert nativeAddr != 0;
	bulkAllocator.deallocate(this);
	nativeAddr = 0;
    }
    
    public long toLong() {
	assert nativeAddr != 0;
	return nativeAddr;
    }

    @Override
    public String toString() {
        String n;
        if (Configuration.showDeterministicOutput()) {
            n = "Memory(Det-"+ toDeterminsticAddr(this.nativeAddr) + ")";
        } else {
            n = "Memory(" + java.lang.Long.toHexString(this.nativeAddr) + ")";
        }
        return n;
    }

    /**
     * Numbers addresses in first-seen order: the first distinct address printed gets 0, the next
     * new one 1, and a repeated address gets its earlier number back. It is synchronized because
     * the map and counter are shared statics.
     */
    static synchronized long toDeterminsticAddr(long address) {
        if (deterministicMapping == null) {
            deterministicMapping = new HashMap<Long, Long>();
        }
        Long maybe = deterministicMapping.get(address);
        long deterministicAddr;
        if (maybe == null) {
            deterministicAddr = nextSeq++;
            deterministicMapping.put(address, deterministicAddr);
        } else {
            deterministicAddr = maybe.longValue();
        }
        return deterministicAddr;
    }
    
    static long nextSeq = 0;
    static HashMap<Long, Long> deterministicMapping;

    
    BulkAllocator bulkAllocator;
    long nativeAddr;
}
