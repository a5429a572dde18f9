package oracle.dbtools.auth.privileges;

import java.util.Arrays;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The privilege named by a {@link Privilege} annotation: satisfied by a principal with one of the
 * annotation's roles, or by any authenticated principal when it lists none.
 */
public class AnnotationPrivilegeConstraint extends PrivilegeConstraintImpl
{
    /**
     * @param privilege the annotation giving the privilege name and roles
     * @param challenges the challenges to offer an unauthenticated caller
     */
    public AnnotationPrivilegeConstraint(final Privilege privilege, final AuthenticationChallenge... challenges)
    {
        // The annotation's roles as a list; an empty list lets any authenticated principal
        // through.
        super(privilege.name(), Arrays.asList(privilege.roles()), challenges);
    }
}
