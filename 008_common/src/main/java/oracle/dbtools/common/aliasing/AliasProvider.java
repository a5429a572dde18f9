package oracle.dbtools.common.aliasing;

/**
 * Supplies the alias under which an {@link Aliasable} is shown, unique within the provider.
 */
public interface AliasProvider
{
    /**
     * @param aliasable an object known to this provider
     * @return its alias
     * @throws IllegalArgumentException if the object is not known to this provider
     */
    String getAlias(Aliasable aliasable);
}
