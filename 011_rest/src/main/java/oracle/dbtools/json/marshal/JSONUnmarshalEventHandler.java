package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Builds a value from a stream of JSON events, fed one at a time.
 */
public interface JSONUnmarshalEventHandler
{
    /**
     * What became of an event.
     */
    enum Acceptance
    {
        /**
         * The event was taken; more are needed to complete the value.
         */
        ACCEPTED,
        /**
         * The event completed the value, which {@link JSONUnmarshalEventHandler#getResult()} gives.
         */
        PRODUCED,
        /**
         * The handler needs no more events and produced nothing.
         */
        FINISHED,
        /**
         * The event does not belong to a value this handler builds.
         */
        REJECTED
    }

    /**
     * @param event the next event
     * @return what became of it
     */
    Acceptance accept(JSONToken event);

    /**
     * @return the value produced, null until one is
     */
    Object getResult();

    /**
     * Builds a {@link JSONUnmarshalEventHandler}.
     */
    interface Builder
    {
        /**
         * This makes the handler from the settings given so far. Each setter returns the builder,
         * so calls can be chained.
         */
        JSONUnmarshalEventHandler build();

        /**
         * Makes the handler part of an enclosing one, whose current scope (for example the property
         * whose value is being read) the handler can see.
         */
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        /**
         * @param allowFragment true if a lone scalar is a complete document
         */
        Builder allowFragment(boolean allowFragment);
    }
}
