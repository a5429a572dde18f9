package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A privilege that end users grant to applications, so it carries a title and a description to
 * show them; otherwise it decides as {@link PrivilegeConstraintImpl} does.
 */
public class EndUserAuthorizationConstraintImpl extends PrivilegeConstraintImpl
{
    private final Translatable description;

    private final Translatable label;

    /**
     * @param name the privilege name
     * @param roles the roles that satisfy it; none means any authenticated principal
     * @param label the title shown to end users
     * @param description the description shown to end users
     * @param challenges the challenges to offer an unauthenticated caller
     */
    public EndUserAuthorizationConstraintImpl(final String name, final Iterable<String> roles,
            final Translatable label, final Translatable description, final AuthenticationChallenge... challenges)
    {
        // The decision is wholly the superclass's; label and description play no part in it and
        // only travel with the constraint for display.
        super(name, roles, challenges);
        this.label = label;
        this.description = description;
    }

    /**
     * @return the description shown to end users
     */
    public Translatable description()
    {
        return this.description;
    }

    /**
     * @return the title shown to end users
     */
    public Translatable label()
    {
        return this.label;
    }
}
