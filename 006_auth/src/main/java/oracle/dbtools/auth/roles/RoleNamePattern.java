package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A rule that matches granted role names against a pattern in which {@code *} stands for any
 * text, for example {@code db_*}; without {@code *} the name must be equal. Matching is exact as
 * to case.
 */
public class RoleNamePattern implements RoleMappingRule
{
    private final String pattern;
    private final Pattern regex;
    private final List<String> roles;

    /**
     * @param pattern the pattern of granted role names
     * @param roles the roles given to a match; blank names are ignored
     */
    public RoleNamePattern(String pattern, String[] roles)
    {
        // The pattern is set before isLiteral is called on the next line, which reads it. Trimming
        // applies to the pattern only, so a granted role with surrounding spaces will not match.
        // Both arguments must be non-null.
        this.pattern = pattern.trim();
        // A literal pattern keeps no regex and matches by plain string equality.
        this.regex = isLiteral() ? null : Pattern.compile(globToRegex(this.pattern));
        List<String> given = new ArrayList<String>();
        for (String role : roles)
        {
            if (role != null && !role.trim().isEmpty())
            {
                given.add(role.trim());
            }
        }
        this.roles = Collections.unmodifiableList(given);
    }

    /**
     * @return true when the pattern has no wildcard, so it matches one role name only
     */
    public boolean isLiteral()
    {
        return pattern.indexOf('*') < 0;
    }

    @Override
    public boolean matches(String role)
    {
        if (role == null)
        {
            return false;
        }
        return regex == null ? pattern.equals(role) : regex.matcher(role).matches();
    }

    @Override
    public String pattern()
    {
        return pattern;
    }

    @Override
    public Iterable<String> roles()
    {
        return roles;
    }

    @Override
    public String toString()
    {
        return pattern + "=" + roles;
    }

    /**
     * Text between stars is quoted, so regex characters in role names match literally. For
     * example, "db_*" becomes \Qdb_\E.*\Q\E, and "a*b" becomes \Qa\E.*\Qb\E.
     */
    private static String globToRegex(String glob)
    {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int star;
        while ((star = glob.indexOf('*', start)) >= 0)
        {
            regex.append(Pattern.quote(glob.substring(start, star))).append(".*");
            start = star + 1;
        }
        regex.append(Pattern.quote(glob.substring(start)));
        return regex.toString();
    }
}
