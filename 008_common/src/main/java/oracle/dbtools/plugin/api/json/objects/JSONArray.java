package oracle.dbtools.plugin.api.json.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSON array read into memory. Elements are {@code String}, {@code Number}, {@code Boolean},
 * {@link JSONObject}, {@link JSONArray}, or null for JSON {@code null}.
 */
public final class JSONArray
{
    private final List<Object> values;

    /**
     * @param values the elements, copied in order
     */
    public JSONArray(final List<?> values)
    {
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // here; null elements stay in place.
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    @Override
    public boolean equals(final Object other)
    {
        // Equality is element by element in order, so arrays holding the same elements in another
        // order are not equal.
        return other instanceof JSONArray && this.values.equals(((JSONArray) other).values);
    }

    /**
     * @param index a 0-based index
     * @return the element at that index
     */
    public Object get(final int index)
    {
        return this.values.get(index);
    }

    @Override
    public int hashCode()
    {
        return this.values.hashCode();
    }

    /**
     * @return true if the array has no elements
     */
    public boolean isEmpty()
    {
        return this.values.isEmpty();
    }

    /**
     * @return the number of elements
     */
    public int size()
    {
        return this.values.size();
    }

    @Override
    public String toString()
    {
        return this.values.toString();
    }

    /**
     * @return the elements in order, unmodifiable
     */
    public List<Object> values()
    {
        return this.values;
    }
}
