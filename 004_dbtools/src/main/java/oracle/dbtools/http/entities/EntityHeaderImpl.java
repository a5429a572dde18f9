/*
 * Copies the given values into an unmodifiable list of strings at construction, so later changes
 * to a mutable CharSequence passed in do not show.
 */
package oracle.dbtools.http.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A header with a fixed list of values; null values are left out.
 */
class EntityHeaderImpl extends EntityHeaderBase
{
    EntityHeaderImpl(CharSequence name, CharSequence... values)
    {
        super(name);
        List<String> all = new ArrayList<>(values.length);
        for (CharSequence value : values)
        {
            // Null values are dropped, so ("Accept", "a", null, "b") holds [a, b]. If every value
            // is null, the header is empty and value() gives null.
            if (value != null)
            {
                all.add(value.toString());
            }
        }
        this.values = Collections.unmodifiableList(all);
    }

    @Override
    public Iterable<String> values()
    {
        return values;
    }

    private final List<String> values;
}
