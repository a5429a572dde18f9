package oracle.dbtools.auth.sessions;

/**
 * A token issued to a client, whose text ({@link #toString()}) the client presents back. It knows
 * its kind, when it was made and how long it lasts.
 */
public interface SecurityToken extends CharSequence
{
    /**
     * @return when the token was made, in milliseconds since the epoch
     */
    long created();

    /**
     * @return how long the token lasts from {@link #created()}, in seconds
     */
    long duration();

    /**
     * @return the kind of the token
     */
    Kind kind();

    /**
     * The kinds of token.
     */
    enum Kind
    {
        /**
         * A session of the application's own pages, carried in a cookie with a CSRF value.
         */
        FIRST_PARTY,
        /**
         * A session of another application acting for a user.
         */
        THIRD_PARTY,
        /**
         * A token that can be exchanged for a new session token.
         */
        REFRESH
    }
}
