package oracle.dbtools.plugin.api.json.objects;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object read into memory: its properties in document order. Values are {@code String},
 * {@code Number}, {@code Boolean}, {@link JSONObject}, {@link JSONArray}, or null for JSON
 * {@code null}.
 */
public final class JSONObject
{
    private final Map<String, Object> properties;

    /**
     * @param properties the properties, copied in their iteration order
     */
    public JSONObject(final Map<String, ?> properties)
    {
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches this object
        // from later changes to the given map.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    @Override
    public boolean equals(final Object other)
    {
        // Map equality ignores order, so two objects with the same properties in a different order
        // are equal.
        return other instanceof JSONObject && this.properties.equals(((JSONObject) other).properties);
    }

    /**
     * @param name a property name
     * @return the value of the property, or null when it is absent or JSON {@code null}
     */
    public Object get(final String name)
    {
        // A missing property and a JSON null both give null here; has() tells them apart.
        return this.properties.get(name);
    }

    /**
     * @param name a property name
     * @return true if the object has the property, even with a {@code null} value
     */
    public boolean has(final String name)
    {
        return this.properties.containsKey(name);
    }

    @Override
    public int hashCode()
    {
        return this.properties.hashCode();
    }

    /**
     * @return the property names in document order
     */
    public Set<String> names()
    {
        return this.properties.keySet();
    }

    /**
     * @return the properties in document order, unmodifiable
     */
    public Map<String, Object> properties()
    {
        return this.properties;
    }

    @Override
    public String toString()
    {
        return this.properties.toString();
    }
}
