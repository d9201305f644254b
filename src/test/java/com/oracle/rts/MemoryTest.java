/*
 * Allocates memory through a BulkAllocator and checks alignment, zero fill, and block names in
 * normal and deterministic output. It also tags a loop with the block and checks how frees of
 * addresses the allocator does not own are reported. Allocation logging is on, so shutting down at
 * the end is expected to log the bulk allocation totals.
 */
package com.oracle.rts;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class MemoryTest {
    @Test
    void blocksAreAlignedWritableNamedTaggedAndFreed() {
        List<String> log = new CopyOnWriteArrayList<>();
        Configuration.setLoggingReceiver((kind, us, ms, text) -> log.add(kind + " " + text));
        Configuration.showAllocations(true);
        BulkAllocator allocator = new BulkAllocator();
        BulkAllocation block = allocator.allocateBytes(8 * 512, BulkAllocator.ALIGN_4K);
        long address = block.toLong();
        // ALIGN_4K gives an address that is a multiple of 4096.
        assertEquals(0, address % 4096);
        assertEquals("Memory(" + Long.toHexString(address) + ")", block.toString());
        // Reads the last of the 512 longs, at byte offset 8 * 511, and expects zero-filled memory.
        assertEquals(0, RTS.unsafe.getLong(address + 8 * 511));
        Configuration.showDeterministicOutput(true);
        // In deterministic output, blocks are named by allocation order instead of address: Det-0
        // for block and Det-1 for the next one.
        assertEquals("Memory(Det-0)", block.toString());
        assertEquals("Memory(Det-1)", allocator.allocateBytes(64).toString());
        assertEquals("Memory(Det-0)", block.toString());

        TagContext tc = Tags.allocateAs(block);
        assertSame(block, tc.getAllocateAs().get());
        tc.parallelFor(0, 512, (int i) -> RTS.unsafe.putLong(address + 8L * i, i));
        AtomicLong sum = new AtomicLong();
        ParallelFor.parallelFor(0, 512, (int i) -> sum.addAndGet(RTS.unsafe.getLong(address + 8L * i)));
        assertEquals(511 * 512 / 2, sum.get());

        BulkAllocation small = allocator.allocateBytes(0);
        assertEquals(0, small.toLong() % 8);
        small.deallocate();
        // address + 1 is not the start of a block the allocator owns, so it is only warned about.
        allocator.deallocate(address + 1);
        assertTrue(log.contains("WARN bulk allocator does not own address " + Long.toHexString(address + 1)));
        allocator.allocateBytes(100, BulkAllocator.ALIGN_2M);
        allocator.deallocateAll();
        // After deallocateAll the block's address is no longer owned, which gives the second such
        // warning.
        allocator.deallocate(address);
        assertEquals(2, log.stream().filter(line -> line.startsWith("WARN bulk allocator does not own")).count());
        allocator.dispose();

        RTS.shutdown();
        // Four bulk allocations were made in this test, and no jobs were allocated through this
        // path.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("ALLOCATION allocations: bulk 4 (4261 bytes), jobs 0, work requests ")));
    }
}
