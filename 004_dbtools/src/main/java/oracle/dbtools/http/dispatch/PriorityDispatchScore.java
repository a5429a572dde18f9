package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.DispatchableResourceType;

/**
 * A matching score ranked by resource type and then by a priority number; of two scores of the
 * same type the one with the higher priority wins.
 */
public class PriorityDispatchScore extends DispatchScoreBase
{
    public PriorityDispatchScore(DispatchableResourceType type, int priority)
    {
        super(type);
        this.priority = priority;
    }

    @Override
    public int compareTo(DispatchScore other)
    {
        int diff = super.compareTo(other);
        if (diff == 0 && other instanceof PriorityDispatchScore)
        {
            // Integer.compare does not overflow, whereas subtraction would: MIN_VALUE minus 1
            // wraps to a positive number. Ascending order, so priority 10 beats 5.
            diff = Integer.compare(priority, ((PriorityDispatchScore) other).priority);
        }
        return diff;
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && priority == ((PriorityDispatchScore) obj).priority;
    }

    @Override
    public int hashCode()
    {
        // Includes the priority, which equals also compares.
        return 31 * super.hashCode() + priority;
    }

    public int priority()
    {
        return priority;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [type=" + type() + ", priority=" + priority + "]";
    }

    private final int priority;
}
