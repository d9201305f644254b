package com.oracle.rts;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.Stack;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * The TagContext is a general container for RTS tagged operations. 
 * This class currently associates an arbitrary number of tags
 * with a stack. Tagged operations can push tags as needed.
 * Every time a tag is retrieved, the associated tag stack is searched.
 * 
 */
public class TagContext {

    /**
     * A Stack iterates from the bottom up, so lookups return the earliest tag pushed with a given
     * name. Pushing the same name again does not override it.
     */
    Stack<Tag> tagStack;

    public TagContext() {
        tagStack = new Stack<>();
    }

    // Tag operations that take values as arguments below. 
    public TagContext allocateAs(Allocation as) { 
       // The Allocation itself is kept for the getters, and its long handle goes to the RTS.
       return pushTag(Tags.tagAllocateAs, as, as.toLong());
    };
    
    public TagContext allocateWith(Allocation with) {
        return pushTag(Tags.tagAllocateWith, with, with.toLong());
    }
    
    public TagContext allocationAccesses(AllocationAccesses accesses) {
        // The enum itself is kept for the getters, and its number goes to the RTS.
        return pushTag(Tags.tagAllocationAccesses, accesses, accesses.getValue());
    }
    
    public TagContext allocationDistribution(AllocationDistribution distribution) {
        return pushTag(Tags.tagAllocationDistribution, distribution, distribution.getValue());
    }
    
    public TagContext allocationPlacement(AllocationPlacement placement) {
        return pushTag(Tags.tagAllocationPlacement, placement, placement.getValue());
    }
    
    public TagContext batchSize(long batchSize) {
        return pushTag(Tags.tagBatchSize, batchSize);
    }
    
    public TagContext defaultMaxThreadsPer(ThreadPlacementSpec spec){
        return pushTag(Tags.tagDefaultMaxThreadsPer, spec, spec.getValue());
    }
    
    public TagContext explicitPlacement(int id) { 
       return pushTag(Tags.tagExplicitPlacement, id);
    };  
    
    public TagContext jobName(String jobName) {
        return pushTag(Tags.tagJobName, jobName);
    }
    
    public TagContext loopName(String loopName) { 
       return pushTag(Tags.tagLoopName, loopName);
    };
    
    public TagContext maxThreads(long maxThreads) {
        return pushTag(Tags.tagMaxThreads, maxThreads);
    }
    
    public TagContext maxThreadsPer(ThreadPlacementSpec spec) {
        return pushTag(Tags.tagMaxThreadsPer, spec, spec.getValue());
    }
    
    public TagContext near(Allocation near) {
        return pushTag(Tags.tagNear, near, near.toLong());
    }
    
    public TagContext scheduleIterations(ScheduleIterations scheduleIterations) {
       return pushTag(Tags.tagScheduleIterations, scheduleIterations, scheduleIterations.getValue());
    }
    
    public TagContext schedulingClass(int id) { 
       return pushTag(Tags.tagSchedulingClass, id);
    };
    
    /**
     * Checks if a tag is defined in this context. 
     * 
     * @param name is a generic tag name to be check for. 
     * @return <code>true</code> if the tag is defined, otherwise <code>false</code>.
     */
    public boolean isDefined(TagName name) {
        for (Tag tag : tagStack) {
            // Names are compared by identity, so a different TagName holding the same string never
            // matches.
            if (tag.name == name) {
                return true;
            }
        }
        return false;
    }
    
    // Retrieval for tags that take values 
    
    public Optional<Allocation> getAllocateAs() {
        return getTag(Tags.tagAllocateAs);
    }

    public Optional<Allocation> getAllocateWith() {
        return getTag(Tags.tagAllocateWith);
    }

    public Optional<AllocationAccesses> getAllocationAccesses() {
        return getTag(Tags.tagAllocationAccesses);
    }
   
    public Optional<AllocationPlacement> getAllocationPlacement() {
        return getTag(Tags.tagAllocationPlacement);
    }
   
    public OptionalLong getBatchSize() {
        return getTagLong(Tags.tagBatchSize);
    }
    
    public OptionalLong getCurrentJob() {
        return getTagLong(Tags.tagCurrentJob);
    }    
    
    public Optional<ThreadPlacementSpec> getDefaultMaxThreadsPer() {
        return getTag(Tags.tagDefaultMaxThreadsPer);
    }

    
    public OptionalLong getExlicitPlacement() {
        return getTagLong(Tags.tagExplicitPlacement);
    }    
    
    public Optional<String> getJobName() {
        return getTag(Tags.tagJobName);
    }

    public Optional<String> getLoopName() {
        return getTag(Tags.tagLoopName);
    }
    
    public OptionalLong getMaxThreads() {
        return getTagLong(Tags.tagMaxThreads);
    }    
    
    public Optional<ThreadPlacementSpec> getMaxThreadsPer() {
        return getTag(Tags.tagMaxThreadsPer);
    }
  
    public Optional<Allocation> getNear() {
        return getTag(Tags.tagNear);
    }
  
    public OptionalLong getSchedulingClass() {
        return getTagLong(Tags.tagSchedulingClass);
    }
    
    // Retrieval for general tags.     
    
    /**
     * Returns a direct reference to the <code>Tag</code> of a given name if
     * that tag exists somewhere in the tag stack; the first match, searching
     * from the bottom of the stack, is returned.
     *
     * @param name is the tag name to look for
     * @return a reference to a tag or <code>null</code> if the tag cannot be
     * found.
     */
    @SuppressWarnings("unchecked")
    public <T> Tag<T> get(TagName name) {

        // Linear scan from the bottom of the stack. Returns null, not an empty Optional, when the
        // name is absent.
        for (Tag tag : tagStack) {
            if (tag.name == name) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Returns the value of the generic <code>Tag</code> of the given name.
     *
     * @param <T> is of the type of the tag value
     * @param tag is a generic tag name to be check for
     * @return an <code>Optional</code> instance of the value of the tag given,
     * empty if the tag is not defined
     */
    private <T> Optional<T> getTag(TagName tag) {
        // Unchecked: the caller's T must match the stored value's type, or a ClassCastException
        // appears where the value is used.
        Tag<T> theTag = get(tag);
        if (theTag == null) {
            return Optional.empty();
        } else {
            return Optional.of(theTag.original_value);
        }
    }

    /**
     * Specialization if tag value is of type long.
     *
     * @param tag is a generic tag name to be checked for
     * @return an <code>OptionalLong</code> of the value of the tag given,
     * empty if the tag is not defined
     */
    private OptionalLong getTagLong(TagName tag) {
        // Valid only for names pushed through a long-valued pushTag; a StringTag here throws
        // ClassCastException.
        LongTag theTag = (LongTag) get(tag);
        if (theTag == null) {
            return OptionalLong.empty();
        } else {
            return OptionalLong.of(theTag.val);
        }
    }

    /**
     * Pushes a <code>LongTag</code> onto this <code>TagContext</code>.
     *
     * @param <T> is of the type of the tag value
     * @param name is the tag name
     * @param value is the original tag value
     * @param val is the value passed to the RTS
     * @return this context
     */
    public <T> TagContext pushTag(TagName name, T value, long val) {
        // value is what the getters return and val is what the RTS receives. For example,
        // scheduleIterations(WITH_DATA) stores WITH_DATA and 1.
        tagStack.push(new LongTag<T>(name, value, val));
        return this;
    }

    public TagContext pushTag(TagName name, long val) {
        // The long is boxed and serves both as the returned value and as the RTS value.
        tagStack.push(new LongTag<Long>(name, val, val));
        return this;
    }

    public TagContext pushTag(TagName name, String val) {
        tagStack.push(new StringTag(name, val));
        return this;
    }

    // Parallel for range parameters and index types for lambdas, run in this context. 
    public void parallelFor(long start,long end, LongConsumer lambda) {
        // Each parallel variant hands this context, with its arguments unchanged, to ParallelFor.
        ParallelFor.parallelFor(start,end,lambda,this);
    }
    
    public void parallelFor(int start,int end, IntConsumer lambda){
        ParallelFor.parallelFor(start,end,lambda,this);    
    }
    
    //  Parallel for range parameters, an index increment, and index types for lambdas. 
    public void parallelFor(long start, long end, long step, LongConsumer lambda){
        ParallelFor.parallelFor(start,end,step,lambda,this);    
    }
    
    public void parallelFor(int start,int end, int step, IntConsumer lambda){
        ParallelFor.parallelFor(start,end,step,lambda,this);    
    }
    
    // Parallelize a generic loop body on int.
    public <T> void foreach(ForEachIntGeneric<T> generic){
        ParallelFor.foreach(generic,this);
    }
    
    // Parallelize on Long
    public <T> void foreach(ForEachLongGeneric<T> generic){
        ParallelFor.foreach(generic,this);
    }
    
    /**
     * Runs the runnable with all of the attached tags. 
     * 
     * @param runnable denotes a suspendable computation that needs to run in the
     * scope of this tag.
     */
    public void run(Runnable runnable) {
        // Every tag goes to the RTS, bottom to top, before the body runs. They are removed in the
        // same bottom-to-top order in finally, even if the body throws.
        for (Tag tag : tagStack) {
            tag.rtsAddTag();
        }
        try {
            runnable.run();
        } finally {
            for (Tag tag : tagStack) {
                tag.rtsRemoveTag();
            }
        }
    }

    /**
     * Dumps the contents of the stack, from the bottom of the stack to the top.
     */
    public void dump() {
        // Numbering starts at 1 for the bottom entry, and a blank line ends the dump.
        int i = 0;
        for (Tag tag : tagStack) {
            i++;
            System.out.println(i + " " + tag.toString());
        }
        System.out.println("");
    }
}
