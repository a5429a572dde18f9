package oracle.dbtools.common.aliasing;

/**
 * Something with a name that is shown to clients under an alias, such as a bind parameter or a
 * column. The alias is either given explicitly or derived from the name by an
 * {@link AliasingGenerator}.
 */
public interface Aliasable
{
    /**
     * @return the name, as used in SQL
     */
    String name();

    /**
     * @return the explicit alias, or null when the alias is to be derived from the name
     */
    String aliasing();

    /**
     * Describes this object, showing the alias the given provider gives it.
     *
     * @param context the provider of the alias
     * @return the description
     */
    String toString(AliasProvider context);
}
