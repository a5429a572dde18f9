/*
 * Turns template text into a tree of nodes and renders that tree against a stack of context
 * values. template() runs Parser.parse, which cuts the text at each "{{" and "}}" into Text,
 * Variable, Partial and nested Section nodes, and wraps the result in a Template together with the
 * partials lookup. Rendering walks the nodes in order, and every node appends to one shared
 * StringBuilder. Sections push each of their items onto the shared context deque and pop it
 * afterwards, so lookup and property resolve names from the innermost context outward by reading
 * maps, no-argument methods and public fields reflectively. NOT_FOUND marks a name that has no
 * value, which keeps it apart from a value that is null.
 */
package oracle.dbtools.common.tash;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Parses and renders TASH templates, as described by {@link TashTemplates}.
 */
@Provides
public class TashTemplatesProvider implements TashTemplates
{
    @Inject
    public TashTemplatesProvider()
    {
    }

    @Override
    public TashTemplate template(final String text, final Lookup<TashTemplate> partials)
    {
        // A null text parses as empty text, which gives a template with no nodes that renders as
        // "".
        final Parser parser = new Parser(text == null ? "" : text);
        return new Template(parser.parse(), partials);
    }

    /**
     * A part of a parsed template.
     */
    private interface Node
    {
        /**
         * The deque holds the innermost context first; the template is passed in so that a Partial
         * node can reach the partials lookup.
         */
        void render(Template template, Deque<Object> contexts, StringBuilder out);
    }

    private static final class Text implements Node
    {
        private Text(final String text)
        {
            this.text = text;
        }

        @Override
        public void render(final Template template, final Deque<Object> contexts, final StringBuilder out)
        {
            out.append(text);
        }

        private final String text;
    }

    private static final class Variable implements Node
    {
        private Variable(final String name)
        {
            this.name = name;
        }

        @Override
        public void render(final Template template, final Deque<Object> contexts, final StringBuilder out)
        {
            // Both a null value and NOT_FOUND print nothing; any other value is appended through
            // its string form.
            final Object value = lookup(contexts, name);
            if (value != null && value != NOT_FOUND)
            {
                out.append(value);
            }
        }

        private final String name;
    }

    private static final class Section implements Node
    {
        private Section(final String name, final boolean inverted, final List<Node> children)
        {
            this.name = name;
            this.inverted = inverted;
            this.children = children;
        }

        @Override
        public void render(final Template template, final Deque<Object> contexts, final StringBuilder out)
        {
            final Object value = lookup(contexts, name);
            // items() turns the value into the contexts the body runs with. For example, a list of
            // three renders the body three times, true renders it once with true as the context,
            // and 0 renders it not at all.
            final List<Object> items = items(value);
            if (inverted)
            {
                // An inverted body runs once without pushing anything, so names inside it resolve
                // against the enclosing contexts.
                if (items.isEmpty())
                {
                    renderChildren(template, contexts, out);
                }
                return;
            }
            for (final Object item : items)
            {
                contexts.push(item);
                // Popping in finally keeps the deque balanced even when a child throws, so the
                // caller's contexts are unchanged afterwards.
                try
                {
                    renderChildren(template, contexts, out);
                }
                finally
                {
                    contexts.pop();
                }
            }
        }

        private void renderChildren(final Template template, final Deque<Object> contexts, final StringBuilder out)
        {
            for (final Node child : children)
            {
                child.render(template, contexts, out);
            }
        }

        private final List<Node> children;
        private final boolean inverted;
        private final String name;
    }

    private static final class Partial implements Node
    {
        private Partial(final String name)
        {
            this.name = name;
        }

        @Override
        public void render(final Template template, final Deque<Object> contexts, final StringBuilder out)
        {
            // A missing partial, or a template with no partials lookup, renders nothing.
            final TashTemplate partial = template.partials == null ? null : template.partials.get(name);
            // A partial parsed by this provider shares the whole deque, so its names can fall back
            // to outer contexts; any other implementation receives only the innermost value.
            if (partial instanceof Template)
            {
                ((Template) partial).render(contexts, out);
            }
            else if (partial != null)
            {
                out.append(partial.render(contexts.peek()));
            }
        }

        private final String name;
    }

    /**
     * A parsed template with the partials it may use.
     */
    private static final class Template implements TashTemplate
    {
        private Template(final List<Node> nodes, final Lookup<TashTemplate> partials)
        {
            this.nodes = nodes;
            this.partials = partials;
        }

        @Override
        public String render(final Object context)
        {
            final Deque<Object> contexts = new ArrayDeque<>();
            // ArrayDeque rejects null, so a null context is stored as NOT_FOUND, which property
            // treats the same way as null.
            contexts.push(context == null ? NOT_FOUND : context);
            final StringBuilder out = new StringBuilder();
            render(contexts, out);
            return out.toString();
        }

        private void render(final Deque<Object> contexts, final StringBuilder out)
        {
            for (final Node node : nodes)
            {
                node.render(this, contexts, out);
            }
        }

        private final List<Node> nodes;
        private final Lookup<TashTemplate> partials;
    }

    /**
     * Splits the text into nodes, nesting sections.
     */
    private static final class Parser
    {
        private Parser(final String text)
        {
            this.text = text;
        }

        private List<Node> parse()
        {
            // levels holds the node lists of the enclosing sections, while open and inverted hold
            // the names and kinds of the open sections; all three are pushed and popped together.
            final Deque<List<Node>> levels = new ArrayDeque<>();
            final Deque<String> open = new ArrayDeque<>();
            final Deque<Boolean> inverted = new ArrayDeque<>();
            List<Node> current = new ArrayList<>();
            // Literal text is held back here rather than added at once, so that standalone() can
            // still trim trailing indentation before the text becomes a Text node.
            final StringBuilder pending = new StringBuilder();
            int position = 0;
            while (position < text.length())
            {
                final int start = text.indexOf(OPEN, position);
                if (start < 0)
                {
                    pending.append(text, position, text.length());
                    break;
                }
                // The first "}}" after the opener ends the tag. For example, "{{a}}}" yields the
                // tag "a", and the remaining "}" is kept as text.
                final int end = text.indexOf(CLOSE, start + OPEN.length());
                if (end < 0)
                {
                    throw new IllegalArgumentException("Unclosed tag at offset " + start);
                }
                pending.append(text, position, start);
                final String tag = text.substring(start + OPEN.length(), end).trim();
                position = end + CLOSE.length();
                // An empty tag gets the kind ' ', which falls through to the default case and is
                // rejected there.
                final char kind = tag.isEmpty() ? ' ' : tag.charAt(0);
                final boolean structural = kind == '#' || kind == '^' || kind == '/' || kind == '>' || kind == '!';
                if (structural)
                {
                    // For these tags, standalone may cut indentation from pending and move the
                    // position past the line break.
                    position = standalone(pending, start, position);
                }
                // The name is trimmed after the sigil as well, so "{{# items }}" opens the section
                // "items".
                final String name = structural ? tag.substring(1).trim() : tag;
                // Comments do not flush pending, so the text on either side of a comment joins
                // into one Text node.
                if (kind != '!' && pending.length() > 0)
                {
                    current.add(new Text(pending.toString()));
                    pending.setLength(0);
                }
                switch (kind)
                {
                case '!':
                    break;
                case '#':
                case '^':
                    levels.push(current);
                    open.push(name);
                    inverted.push(kind == '^');
                    current = new ArrayList<>();
                    break;
                case '/':
                    // A closing tag must match the innermost open name, so "{{#a}}{{#b}}{{/a}}" is
                    // rejected.
                    if (open.isEmpty() || !open.peek().equals(name))
                    {
                        throw new IllegalArgumentException("Unexpected closing tag: " + name);
                    }
                    // The collected body becomes the section's children; the parent list is then
                    // restored and the section is appended to it.
                    final Section section = new Section(open.pop(), inverted.pop(), current);
                    current = levels.pop();
                    current.add(section);
                    break;
                case '>':
                    current.add(new Partial(name));
                    break;
                default:
                    if (name.isEmpty())
                    {
                        throw new IllegalArgumentException("Empty tag at offset " + start);
                    }
                    current.add(new Variable(name));
                }
            }
            // Checked only after the whole text is read, so an opener with no matching closer
            // fails here.
            if (!open.isEmpty())
            {
                throw new IllegalArgumentException("Unclosed section: " + open.peek());
            }
            if (pending.length() > 0)
            {
                current.add(new Text(pending.toString()));
            }
            return current;
        }

        /**
         * When the tag stands alone on its line, drops the white space before it and the line
         * break after it; returns where parsing continues.
         */
        private int standalone(final StringBuilder pending, final int start, final int position)
        {
            // When the tag is on the first line, lastIndexOf returns -1, so lineStart becomes 0.
            final int lineStart = text.lastIndexOf('\n', start - 1) + 1;
            for (int i = lineStart; i < start; i++)
            {
                if (!Character.isWhitespace(text.charAt(i)))
                {
                    return position;
                }
            }
            int after = position;
            while (after < text.length() && text.charAt(after) != '\n')
            {
                if (!Character.isWhitespace(text.charAt(after)))
                {
                    return position;
                }
                after++;
            }
            // Any tag between lineStart and start would contain non-whitespace, so the indentation
            // is exactly the tail of pending. For example, in "  {{#a}}\nx" the two spaces are
            // dropped and parsing resumes at "x".
            pending.setLength(pending.length() - (start - lineStart));
            // When the tag ends the text without a line break, parsing resumes at the end of the
            // text.
            return after < text.length() ? after + 1 : after;
        }

        private final String text;
    }

    /**
     * The items a section renders its body for.
     */
    private static List<Object> items(final Object value)
    {
        final List<Object> items = new ArrayList<>();
        // Null, NOT_FOUND, false, empty text, a numeric zero (including 0.0) and an empty map all
        // give no items; NaN is not equal to 0, so it renders once.
        if (value == null || value == NOT_FOUND || Boolean.FALSE.equals(value))
        {
            return items;
        }
        if (value instanceof CharSequence && ((CharSequence) value).length() == 0)
        {
            return items;
        }
        if (value instanceof Number && ((Number) value).doubleValue() == 0)
        {
            return items;
        }
        if (value instanceof Map && ((Map<?, ?>) value).isEmpty())
        {
            return items;
        }
        // A non-empty map is not Iterable, so it reaches the last case and becomes a single
        // context.
        if (value instanceof Iterable)
        {
            for (final Object item : (Iterable<?>) value)
            {
                items.add(item);
            }
            return items;
        }
        // An Iterator is drained here, so the same iterator renders nothing a second time.
        if (value instanceof Iterator)
        {
            final Iterator<?> iter = (Iterator<?>) value;
            while (iter.hasNext())
            {
                items.add(iter.next());
            }
            return items;
        }
        // Reflective access also covers primitive arrays; for example, int[]{1, 2} gives the boxed
        // items 1 and 2.
        if (value.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(value); i++)
            {
                items.add(Array.get(value, i));
            }
            return items;
        }
        items.add(value);
        return items;
    }

    /**
     * The value of a (dotted) name in the innermost context that has its first part.
     */
    private static Object lookup(final Deque<Object> contexts, final String name)
    {
        // "." returns the innermost context as it is, without any property lookup.
        if (".".equals(name))
        {
            return contexts.peek();
        }
        final String[] parts = name.split("\\.");
        Object value = NOT_FOUND;
        // Only the first part falls back to outer contexts; the remaining parts must be found on
        // the value itself. For example, "a.b" finds a in the nearest context that has it and then
        // reads b from that value.
        for (final Object context : contexts)
        {
            value = property(context, parts[0]);
            if (value != NOT_FOUND)
            {
                break;
            }
        }
        // A null or missing value partway along the chain ends the loop, so the result is null or
        // NOT_FOUND.
        for (int i = 1; i < parts.length && value != NOT_FOUND && value != null; i++)
        {
            value = property(value, parts[i]);
        }
        return value;
    }

    /**
     * The named property of the value, or {@link #NOT_FOUND}.
     */
    private static Object property(final Object value, final String name)
    {
        if (value == null || value == NOT_FOUND)
        {
            return NOT_FOUND;
        }
        if (value instanceof Map)
        {
            final Map<?, ?> map = (Map<?, ?>) value;
            // A key that is present with a null value gives null, which is different from a key
            // that is missing.
            return map.containsKey(name) ? map.get(name) : NOT_FOUND;
        }
        if (value instanceof Collection && "size".equals(name))
        {
            return ((Collection<?>) value).size();
        }
        final Class<?> type = value.getClass();
        final String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The forms are tried in the order getName, isName, name. A void or static method falls
        // through to the next form.
        for (final String methodName : new String[] { "get" + capitalized, "is" + capitalized, name })
        {
            try
            {
                final Method found = type.getMethod(methodName);
                // A public method declared on a non-public class is called through its declaration
                // in a public supertype when there is one; otherwise the found method is made
                // accessible.
                final Method accessible = publicMethod(type, methodName);
                final Method method = accessible == null ? found : accessible;
                if (method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers()))
                {
                    method.setAccessible(true);
                    return method.invoke(value);
                }
            }
            catch (final NoSuchMethodException e)
            {
                // try the next form
            }
            catch (final ReflectiveOperationException | RuntimeException e)
            {
                // Any failure other than a missing method ends the search with NOT_FOUND, without
                // trying the remaining forms or a field.
                return NOT_FOUND;
            }
        }
        try
        {
            final Field field = type.getField(name);
            return field.get(value);
        }
        catch (final ReflectiveOperationException | RuntimeException e)
        {
            return NOT_FOUND;
        }
    }

    /**
     * The named no-argument method as declared by the type or a public supertype, or null.
     */
    private static Method publicMethod(final Class<?> type, final String name)
    {
        if (Modifier.isPublic(type.getModifiers()))
        {
            try
            {
                return type.getMethod(name);
            }
            catch (final NoSuchMethodException e)
            {
                return null;
            }
        }
        // Interfaces are searched before the superclass; the result is null when no public type
        // declares the method.
        for (final Class<?> iface : type.getInterfaces())
        {
            final Method found = publicMethod(iface, name);
            if (found != null)
            {
                return found;
            }
        }
        return type.getSuperclass() == null ? null : publicMethod(type.getSuperclass(), name);
    }

    private static final String CLOSE = "}}";

    /**
     * A unique sentinel that is compared only by identity, so it can never equal any value a
     * context holds.
     */
    private static final Object NOT_FOUND = new Object();

    private static final String OPEN = "{{";
}
