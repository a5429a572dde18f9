package oracle.dbtools.common.stmt;

import java.util.Locale;

import oracle.dbtools.raptor.datatypes.BindingMode;

/**
 * Which way values travel through a statement parameter. The text form, as used in encoded
 * statements, is the lower case name: {@code in}, {@code out} or {@code inout}.
 */
public enum ParameterAccess
{
    /** Values go to the database. */
    IN(BindingMode.IN),
    /** Values come back from the database. */
    OUT(BindingMode.OUT),
    /** Values go to the database and come back. */
    INOUT(BindingMode.IN_OUT);

    ParameterAccess(final BindingMode mode)
    {
        this.mode = mode;
    }

    /**
     * The binding mode of this access.
     *
     * @return the binding mode
     */
    public BindingMode asBindingMode()
    {
        return mode;
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps the text form the same under any default locale, including those with
        // a dotless i.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The access of a binding mode; a function's return value is an outbound parameter.
     *
     * @param mode the binding mode
     * @return the access, IN for null
     */
    public static ParameterAccess value(final BindingMode mode)
    {
        if (mode == null)
        {
            // A missing mode is treated as inbound.
            return IN;
        }
        switch (mode)
        {
        case OUT:
        // A function's return value comes back from the database, so it maps to OUT.
        case RETURN:
            return OUT;
        case IN_OUT:
            return INOUT;
        // IN, and any mode not listed above, maps to IN.
        default:
            return IN;
        }
    }

    /**
     * The access named by a text, ignoring case; {@code in out} and {@code in_out} are accepted
     * for {@link #INOUT}.
     *
     * @param text the text
     * @return the access
     * @throws IllegalArgumentException if the text names no access
     */
    public static ParameterAccess value(final String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("No parameter access given");
        }
        // Spaces and underscores are removed after upper-casing, so " in out ", "In_Out" and
        // "INOUT" all give INOUT.
        final String name = text.trim().toUpperCase(Locale.ROOT).replace(" ", "").replace("_", "");
        for (final ParameterAccess access : values())
        {
            if (access.name().equals(name))
            {
                return access;
            }
        }
        // The message quotes the caller's text as given, before trimming and case changes.
        throw new IllegalArgumentException("Not a parameter access: " + text);
    }

    private final BindingMode mode;
}
