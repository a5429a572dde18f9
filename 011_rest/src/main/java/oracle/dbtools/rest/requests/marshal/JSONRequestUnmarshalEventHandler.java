package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of the event handlers that build values from a request body. It keeps a stack of the open
 * events (containers and pending property names) for {@link #process}, and the result once one is
 * produced. A handler that does not allow fragments rejects a lone scalar at the top of the
 * document.
 */
public abstract class JSONRequestUnmarshalEventHandler extends JSONAbstractUnmarshalScopeProvider
    implements JSONUnmarshalEventHandler
{
    /**
     * A handler nested in another one; it builds the value of the enclosing scope, scalars
     * included.
     */
    protected JSONRequestUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider)
    {
        super(scopeProvider);
        // A nested handler always allows a fragment, because a property's value may be a lone
        // scalar.
        this.allowFragment = true;
    }

    /**
     * A handler at the top of a document.
     *
     * @param allowFragment true if a lone scalar is a complete document
     */
    protected JSONRequestUnmarshalEventHandler(boolean allowFragment)
    {
        super(null);
        this.allowFragment = allowFragment;
    }

    @Override
    public Acceptance accept(JSONToken event)
    {
        // Once finished, process is never called again.
        if (finished)
        {
            return Acceptance.FINISHED;
        }
        // A scalar with nothing open is a whole document, such as a body of just 42. It is only
        // refused at the top when fragments are not allowed.
        if (!hasToken() && !allowFragment && event.isScalar())
        {
            return Acceptance.REJECTED;
        }
        // ACCEPTED is passed as the answer to give when the event neither completes nor rejects.
        Acceptance acceptance = process(Acceptance.ACCEPTED, event);
        if (acceptance == Acceptance.PRODUCED || acceptance == Acceptance.FINISHED)
        {
            finished = true;
        }
        return acceptance;
    }

    @Override
    public Object getResult()
    {
        return result;
    }

    /**
     * Handles one event.
     *
     * @param acceptance the acceptance to return when the event neither completes nor rejects
     * @param event the event
     * @return what became of the event
     */
    protected abstract Acceptance process(Acceptance acceptance, JSONToken event);

    protected void setResult(Object result)
    {
        this.result = result;
    }

    protected void pushToken(JSONToken token)
    {
        tokens.push(token);
    }

    protected JSONToken popToken()
    {
        return tokens.pop();
    }

    /**
     * @return the most recent open event, or null if none is open
     */
    protected JSONToken peekToken()
    {
        // This is null rather than an exception, because ArrayDeque.peek returns null when empty.
        return tokens.peek();
    }

    protected boolean hasToken()
    {
        return !tokens.isEmpty();
    }

    private final boolean allowFragment;
    private boolean finished;
    private Object result;
    private final Deque<JSONToken> tokens = new ArrayDeque<>();
}
