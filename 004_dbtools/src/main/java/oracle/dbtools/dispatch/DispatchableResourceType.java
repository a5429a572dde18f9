/*
 * Ranks the kinds of dispatchable resources by a fixed integer priority, using a null-tolerant
 * comparator rather than the enum's declaration order.
 */
package oracle.dbtools.dispatch;

import java.util.Comparator;

public enum DispatchableResourceType implements Comparable<DispatchableResourceType> {

  /**
   * Priority order differs from declaration order: comparing ascending gives USER_DEFINED (10),
   * USER_ENABLED (20), BUILT_IN_OVERLAPPING (30), then BUILT_IN (Integer.MAX_VALUE).
   */
  BUILT_IN_RESOURCE(Integer.MAX_VALUE), BUILT_IN_OVERLAPPING_RESOURCE(30), USER_DEFINED_RESOURCE(
      10), USER_ENABLED_RESOURCE(20);

  private final int            priority;

  private static final Comparator<DispatchableResourceType> COMPARATOR = new PriorityComparator();

  DispatchableResourceType(int priority) {
    this.priority = priority;
  }

  public static Comparator<DispatchableResourceType> comparator() {
    return COMPARATOR;
  }

  public static int compare(DispatchableResourceType o1, DispatchableResourceType o2) {
    return comparator().compare(o1, o2);
  }

  private static final class PriorityComparator implements Comparator<DispatchableResourceType> {
    public PriorityComparator() {
    }

    public int compare(DispatchableResourceType o1, DispatchableResourceType o2) {
      // A null type sorts before any non-null one, and two nulls compare equal.
      if (o1 == null) {
        if (o2 == null)
          return 0;

        return -1;
      }

      if (o2 == null) {
        return 1;
      }

      // For example, BUILT_IN against USER_DEFINED compares MAX_VALUE with 10 and yields a
      // positive result.
      int cmp = Integer.compare(o1.priority, o2.priority);
      return cmp;
    }
  }
}
