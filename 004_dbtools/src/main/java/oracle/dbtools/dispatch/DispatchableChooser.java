package oracle.dbtools.dispatch;

import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks every candidate to score a request and picks the best score; on ties the candidate listed
 * first wins.
 *
 * @param <T> the type of request dispatched
 */
public class DispatchableChooser<T>
{
    public DispatchableChooser(Log log, Iterable<? extends Dispatchable<T>> candidates)
    {
        this.log = log;
        this.candidates = candidates;
    }

    /**
     * Never returns null: when no candidate matches, the best non-matching score is returned with
     * a null dispatcher.
     */
    public ChosenDispatcher<T> choose(T request)
    {
        // When nothing matches, the result holds CANNOT_DISPATCH and a null dispatcher.
        DispatchScore bestScore = DispatchScore.CANNOT_DISPATCH;
        Dispatchable<T> best = null;
        for (Dispatchable<T> candidate : candidates)
        {
            DispatchScore score = candidate.canDispatch(request);
            // A null score counts as a miss.
            if (score == null)
            {
                score = DispatchScore.CANNOT_DISPATCH;
            }
            // Checked first so that the message is only built when it will be logged.
            if (log != null && log.isLoggable(Level.FINEST))
            {
                log.finest("candidate: " + candidate + " score: " + score);
            }
            // The first match is taken without comparing. Later ones must be strictly greater, so
            // the earliest of equal scores wins.
            if (score.isMatch() && (best == null || score.compareTo(bestScore) > 0))
            {
                bestScore = score;
                best = candidate;
            }
        }
        return new ChosenDispatcher<T>(bestScore, best);
    }

    @Override
    public String toString()
    {
        return "DispatchableChooser [candidates=" + candidates + "]";
    }

    private final Iterable<? extends Dispatchable<T>> candidates;
    private final Log log;
}
