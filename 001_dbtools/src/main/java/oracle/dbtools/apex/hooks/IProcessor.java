package oracle.dbtools.apex.hooks;

/**
 * A hook of the PL/SQL gateway. A hook either handles its step, so no other hook or default
 * handling runs for it, or declines it.
 */
public interface IProcessor
{
    /**
     * What a hook did with a step.
     */
    enum STATUS
    {
        /**
         * DECLINED passes the step on to the next hook or to the default handling.
         */
        DECLINED, HANDLED
    }
}
