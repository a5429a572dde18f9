package oracle.dbtools.common.regex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link Substitution} rules, applied one after the other, so a later rule sees
 * the text as the earlier rules left it.
 */
public final class Substitutions
{
    /**
     * Creates the list.
     *
     * @param substitutions the rules, in the order they are applied
     */
    public Substitutions(final Substitution... substitutions)
    {
        // The array is copied before it is wrapped, so later changes to the caller's array do not
        // change the rules. The list itself cannot be modified.
        this.substitutions = Collections.unmodifiableList(Arrays.asList(substitutions.clone()));
    }

    /**
     * Applies every rule in order.
     *
     * @param text the text, may be null
     * @return the rewritten text
     */
    public String apply(final String text)
    {
        String result = text;
        for (final Substitution substitution : substitutions)
        {
            // Null passes through every rule unchanged. With no rules at all, the text is returned
            // as given.
            result = substitution.apply(result);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return substitutions.toString();
    }

    private final List<Substitution> substitutions;
}
