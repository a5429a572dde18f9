package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * A parameter of a handler, as the OpenAPI document describes it: declared in the module metadata,
 * implied by a bind variable of the handler's source, or taken from the handler's URI template.
 * Parameters are ordered by their position in the handler, then by name.
 */
public class Parameter implements Comparable<Parameter>
{
    /**
     * Nulls sort before any text, so parameters with missing fields can still be compared.
     */
    private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * Sorts by order first, then by the text fields, then by implicit. Declared parameters sort
     * before implicit ones because false sorts before true. Comments and pattern take no part, so
     * parameters differing only there compare as equal.
     */
    private static final Comparator<Parameter> ORDER = Comparator.<Parameter>comparingInt(p -> p.order)
            .thenComparing(p -> p.name, TEXT).thenComparing(p -> p.bindName, TEXT)
            .thenComparing(p -> p.sourceType, TEXT).thenComparing(p -> p.paramType, TEXT)
            .thenComparing(p -> p.accessMethod, TEXT).thenComparing(p -> p.implicit);

    /** IN, OUT or INOUT. */
    public String accessMethod;

    /** The bind variable the parameter is bound to. */
    public String bindName;

    /** The description of the parameter. */
    public String comments;

    /** True for a parameter not declared in the module metadata. */
    public boolean implicit;

    /** The name of the parameter in requests and responses. */
    public String name;

    /** The position of the parameter in its handler. */
    public int order;

    /** The type of the parameter (STRING, INT, DOUBLE, BOOLEAN, TIMESTAMP, or a database type). */
    public String paramType;

    /** A regular expression the value must match, or null. */
    public String pattern;

    /** Where the value comes from: URI, HEADER, RESPONSE, query or body. */
    public String sourceType;

    @Override
    public int compareTo(final Parameter other)
    {
        return ORDER.compare(this, other);
    }

    /**
     * @return a copy of this parameter
     */
    public Parameter copy()
    {
        // A field-by-field copy is enough, since every field is a String, int or boolean.
        final Parameter copy = new Parameter();
        copy.accessMethod = this.accessMethod;
        copy.bindName = this.bindName;
        copy.comments = this.comments;
        copy.implicit = this.implicit;
        copy.name = this.name;
        copy.order = this.order;
        copy.paramType = this.paramType;
        copy.pattern = this.pattern;
        copy.sourceType = this.sourceType;
        return copy;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Equality follows compareTo, so equals agrees with sorting and ignores comments and
        // pattern.
        return obj instanceof Parameter && this.compareTo((Parameter) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as ORDER, so parameters that are equal also hash alike.
        return Objects.hash(this.order, this.name, this.bindName, this.sourceType, this.paramType,
                this.accessMethod, this.implicit);
    }

    @Override
    public String toString()
    {
        return "name=" + this.name + ", bindName=" + this.bindName + ", sourceType=" + this.sourceType
                + ", paramType=" + this.paramType + ", accessMethod=" + this.accessMethod + ", implicit="
                + this.implicit + ", order=" + this.order;
    }
}
