/*
 * Owns one native bulk allocator handle, created in the constructor, and hands out BulkAllocation
 * wrappers for blocks taken from it. Blocks can be returned one at a time or all at once, and
 * dispose releases every block and then the handle.
 */
package com.oracle.rts;

public class BulkAllocator {

    public BulkAllocator() {
        nativeBulkAllocator = RTS.bulkAllocatorNewJNI();
	assert nativeBulkAllocator != 0;
    }

    /**
     * alignment is a power-of-two exponent, as the ALIGN_ constants show: ALIGN_4K is 12, meaning
     * 1 << 12 = 4096 bytes.
     */
    public BulkAllocation allocateBytes(long sizeBytes, int alignment) {
        assert nativeBulkAllocator != 0;
        return new BulkAllocation(this, RTS.bulkAllocatorAllocateBytesJNI(nativeBulkAllocator, sizeBytes, alignment));
    }
    
    public BulkAllocation allocateBytes(long sizeBytes) {
        assert nativeBulkAllocator != 0;
        return allocateBytes(sizeBytes, 0);
    }

    public void deallocate(long addr) {
        assert nativeBulkAllocator != 0;
	assert addr != 0;
        RTS.bulkAllocatorDeallocateJNI(nativeBulkAllocator, addr);
    }
    
    public void deallocate(BulkAllocation alloc) {
        assert nativeBulkAllocator != 0;
	RTS.bulkAllocatorDeallocateJNI(nativeBulkAllocator, alloc.nativeAddr);
    }

    public void deallocateAll() {
        assert nativeBulkAllocator != 0;
        RTS.bulkAllocatorDeallocateAllJNI(nativeBulkAllocator);
    }

    public void dispose() {
	assert nativeBulkAllocator != 0;
	// All blocks are freed before the handle is deleted, and zeroing the handle afterwards lets
	// the asserts in later calls catch use after dispose.
	deallocateAll();
	RTS.bulkAllocatorDeleteJNI(nativeBulkAllocator);
	nativeBulkAllocator = 0;
    }

    // alignment is 1 << alignment bytes
    public static final int ALIGN_1K = 10;
    public static final int ALIGN_2K = 11;
    public static final int ALIGN_4K = 12;
    public static final int ALIGN_8K = 13;

    public static final int ALIGN_1M = 20;
    public static final int ALIGN_2M = 21;
    public static final int ALIGN_4M = 22;
    public static final int ALIGN_8M = 23;
    
    long nativeBulkAllocator;
}
