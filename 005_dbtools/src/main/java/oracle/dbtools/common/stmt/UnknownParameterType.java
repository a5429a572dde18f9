package oracle.dbtools.common.stmt;

/**
 * Stands for the type of a parameter that the statement text uses but that was never declared;
 * such a parameter takes its type from the value bound to it.
 */
public final class UnknownParameterType
{
    /**
     * Never instantiated; only the class object is used, as a marker type.
     */
    private UnknownParameterType()
    {
    }
}
