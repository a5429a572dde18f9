package oracle.dbtools.rest.requests;

/**
 * Parameters every handler can bind without declaring them.
 */
public enum ImplicitParameter
{
    /**
     * The name of the authenticated user.
     */
    CURRENT_USER("current_user"),
    /**
     * The Content-Type of the request body.
     */
    CONTENT_TYPE("content_type"),
    /**
     * The request body, as bytes.
     */
    BODY("body"),
    /**
     * The request body, as text.
     */
    BODY_TEXT("body_text");

    ImplicitParameter(String parameterName)
    {
        // The bind name is held without the leading colon, so BODY is bound as :body in a
        // handler's SQL.
        this.parameterName = parameterName;
    }

    /**
     * @return the bind variable name
     */
    public String parameterName()
    {
        return parameterName;
    }

    private final String parameterName;
}
