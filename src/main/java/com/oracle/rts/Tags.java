/*
 * Declares the tag names that the native runtime knows about and offers static shortcuts for
 * starting a TagContext. Each shortcut creates a fresh TagContext, applies one tag to it and
 * returns the result of that call. Callers can therefore begin a tag set with a single static
 * call. The static block then checks the number of declared names against the runtime when the
 * class is first initialized.
 */
package com.oracle.rts;

public class Tags {
  /**
   * Static field initializers run in textual order, so all of these names exist before the static
   * block below runs.
   */
  static TagName tagAllocateAs = new TagName("allocate_as");
  static TagName tagAllocateWith = new TagName("allocate_with");
  static TagName tagAllocationAccesses = new TagName("allocation_accesses");
  static TagName tagAllocationDistribution = new TagName("allocation_distribution");
  static TagName tagAllocationPlacement = new TagName("allocation_placement");

  static TagName tagBatchSize = new TagName("batch_size");

  static TagName tagCurrentJob = new TagName("current_job");

  static TagName tagDefaultMaxThreadsPer = new TagName("default_max_threads_per");
  static TagName tagExplicitPlacement = new TagName("explicit_placement");

  static TagName tagJobName = new TagName("job_name");

  static TagName tagLoopName = new TagName("loop_name");

  static TagName tagMaxThreads = new TagName("max_threads");
  static TagName tagMaxThreadsPer = new TagName("max_threads_per");

  static TagName tagNear = new TagName("near");

  static TagName tagScheduleIterations = new TagName("schedule_iterations");
  static TagName tagSchedulingClass = new TagName("scheduling_class");

  // Check the number of tag names defined here with the runtime
  static {
    // This block sits after every tag field, so the count given to the runtime includes all names
    // declared above. A tag field declared after this block would be created too late to be
    // counted.
    RTS.checkNumTagNames(TagName.getNumTagNames());
  }

  /**
   * Each factory allocates its own TagContext, so contexts from separate calls never share tags.
   */
  public static TagContext allocateAs(Allocation allocation) {
    return new TagContext().allocateAs(allocation);
  }
  public static TagContext allocateWith(Allocation allocation) {
    return new TagContext().allocateWith(allocation);
  }
  public static TagContext allocationAccesses(AllocationAccesses aa) {
    return new TagContext().allocationAccesses(aa);
  }
  public static TagContext allocationDistribution(AllocationDistribution ad) {
    return new TagContext().allocationDistribution(ad);
  }
  public static TagContext allocationPlacement(AllocationPlacement placement) {
    return new TagContext().allocationPlacement(placement);
  }

  /**
   * The size is handed on unchanged; any range check happens inside TagContext.
   */
  public static TagContext batchSize(long size) {
    return new TagContext().batchSize(size);
  }

  public static TagContext defaultMaxThreadsPer(ThreadPlacementSpec tp) {
    return new TagContext().defaultMaxThreadsPer(tp);
  }
  public static TagContext explicitPlacement(int where) {
    return new TagContext().explicitPlacement(where);
  }

  public static TagContext jobName(String name) {
    return new TagContext().jobName(name);
  }

  public static TagContext loopName(String name) {
    return new TagContext().loopName(name);
  }

  public static TagContext maxThreads(long n) {
    return new TagContext().maxThreads(n);
  }
  public static TagContext maxThreadsPer(ThreadPlacementSpec tp) {
    return new TagContext().maxThreadsPer(tp);
  }

  public static TagContext near(Allocation n) {
    return new TagContext().near(n);
  }

  public static TagContext scheduleIterations(ScheduleIterations sis) {
    return new TagContext().scheduleIterations(sis);
  }
  /**
   * The scheduling class travels as a raw int with no checking in this class.
   */
  public static TagContext schedulingClass(int clazz) {
    return new TagContext().schedulingClass(clazz);
  }
}
