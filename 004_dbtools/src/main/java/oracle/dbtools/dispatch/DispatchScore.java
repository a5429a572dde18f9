package oracle.dbtools.dispatch;

/**
 * How well a dispatcher can handle a request. Scores are ordered so that a greater score is a
 * better match; {@link #CANNOT_DISPATCH} ranks below every match.
 */
public interface DispatchScore extends Comparable<DispatchScore>
{
    /**
     * The score of a dispatcher that cannot handle the request at all.
     */
    DispatchScore CANNOT_DISPATCH = new NoMatch();

    /**
     * True when the dispatcher can handle the request.
     */
    boolean isMatch();

    /**
     * The kind of resource the dispatcher serves, or null when the score does not say.
     */
    default DispatchableResourceType type()
    {
        return null;
    }

    /**
     * The score of {@link #CANNOT_DISPATCH}: below every match, equal to every other miss.
     */
    final class NoMatch implements DispatchScore
    {
        private NoMatch()
        {
        }

        @Override
        public int compareTo(DispatchScore other)
        {
            // This score is below any match and equal to another miss or to null, so misses never
            // outrank each other.
            return other != null && other.isMatch() ? -1 : 0;
        }

        @Override
        public boolean isMatch()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return "CANNOT_DISPATCH";
        }
    }
}
