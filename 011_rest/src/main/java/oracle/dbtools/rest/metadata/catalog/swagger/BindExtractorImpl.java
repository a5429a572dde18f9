package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.StatementTemplate;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;

/**
 * Finds bind variables as statements find their parameters ({@link StatementTemplate}): text
 * inside string literals (including {@code q'[...]'} literals), quoted identifiers and comments is
 * skipped, and so is the assignment operator {@code :=}. A bind variable is a colon followed by a
 * name ({@code :id}), a quoted name ({@code :"Id"}) or a number ({@code :1}).
 */
@Provides
public class BindExtractorImpl implements BindExtractor
{
    /**
     * Made by dependency injection, or directly.
     */
    @Inject
    public BindExtractorImpl()
    {
    }

    @Override
    public List<Bind> getBinds(final String source)
    {
        final List<Bind> binds = new ArrayList<>();
        // A null source gives an empty list rather than null.
        if (source == null)
        {
            return binds;
        }
        // StatementTemplate skips literals, quoted identifiers, comments and :=, so only bind
        // variables come back.
        for (final String parameter : new StatementTemplate(source).parameters())
        {
            // a quoted name comes with its quotes
            final Bind bind = new Bind(parameter.startsWith("\"") && parameter.endsWith("\"")
                    ? parameter.substring(1, parameter.length() - 1) : parameter);
            // Keeps only the first occurrence, which holds first-appearance order. A quoted and an
            // unquoted bind with the same name become one bind.
            if (!binds.contains(bind))
            {
                binds.add(bind);
            }
        }
        return binds;
    }
}
