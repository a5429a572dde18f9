package oracle.dbtools.dispatch;

import oracle.dbtools.http.dispatch.HasAllowedMethods;

/**
 * Base score carrying the resource type. Scores compare first on how completely they match (no
 * match, path matched but not the method, full match) and then on their resource type.
 */
public class DispatchScoreBase implements DispatchScore
{
    public DispatchScoreBase(DispatchableResourceType type)
    {
        this.type = type;
    }

    @Override
    public int compareTo(DispatchScore other)
    {
        // Rank decides first, so a full match beats a method-only match whatever their types.
        int diff = Integer.compare(matchRank(this), matchRank(other));
        if (diff == 0)
        {
            // Types are compared only on equal rank; a null other contributes a null type.
            diff = DispatchableResourceType.compare(type(), other == null ? null : other.type());
        }
        return diff;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The exact class is compared, so scores of different subclasses are never equal even with
        // the same type.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        DispatchScoreBase other = (DispatchScoreBase) obj;
        return type == other.type;
    }

    @Override
    public int hashCode()
    {
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public boolean isMatch()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [type=" + type + "]";
    }

    @Override
    public DispatchableResourceType type()
    {
        return type;
    }

    /**
     * 0 for no match, 1 for a path match whose method is not handled, 2 for a full match.
     */
    protected static int matchRank(DispatchScore score)
    {
        if (score == null || !score.isMatch())
        {
            return 0;
        }
        // A score carrying allowed methods matched the path but not the method.
        if (score instanceof HasAllowedMethods)
        {
            return 1;
        }
        return 2;
    }

    private final DispatchableResourceType type;
}
