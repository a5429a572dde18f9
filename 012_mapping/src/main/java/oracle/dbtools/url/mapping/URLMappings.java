/*
 * Holds an ordered set of URLMapping objects and matches a request by returning the first mapping
 * whose mapper matches. Instances come only from the Builder, which collects mappings sorted by
 * URLMapping.COMPARATOR. modify seeds a new Builder with the current set, so a changed copy can be
 * built. Equality and hash code follow the set, and write emits the mappings as JSON.
 */
package oracle.dbtools.url.mapping;

import java.util.Set;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.json.JSONWriter;

public class URLMappings implements URLMapper
{
    private URLMappings(Set<URLMapping> mappings)
    {
        this.mappings = mappings;
    }

    public Set<URLMapping> mappings()
    {
        return mappings;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        URLMappings other = (URLMappings) obj;
        if (mappings == null)
        {
            if (other.mappings != null) return false;
        }
        else if (!mappings.equals(other.mappings)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mappings == null ? 0 : mappings.hashCode());
        return result;
    }

    @Override
    public URLMapping map(ServletRequest request)
    {
        // Tries mappings in the set's iteration order, which the Builder configures as sorted. An
        // earlier mapping therefore shadows a later one that also matches; null means no mapping
        // matched.
        for (URLMapping mapping : this.mappings)
        {
            if (mapping.mapper().matches(request))
                return mapping;
        }
        return null;
    }

    public Builder modify()
    {
        // The new Builder starts with every current mapping, and this instance is left unchanged.
        return new Builder().add(mappings);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("URLMappings [mappings=");
        builder.append(mappings);
        builder.append("]");
        return builder.toString();
    }

	/**
	 * Same shape as URLMappingCache.write but without the purge and per-entry timing fields: the
	 * version, then one pattern/target object per mapping.
	 */
	void write(JSONWriter json) 
	{
		final Version version = Version.INSTANCE;
	    json.startObject();
	    {
	        json.propertyName("version");
	        json.startObject();
	        {
	            json.property("product-name", version.getProductName());
	            json.property("release", version.getVersion());
	        }
	        json.endObject();
	        json.propertyName("active-mappings");
	        json.startArray();
	        for (URLMapping entry : this.mappings)
	        {
	            final RequestMapper mapper = entry.mapper();
	            json.startObject();
	            {
	                json.property("pattern", mapper.toString());
	                json.property("target", entry.toString());
	            }
	            json.endObject();
	        }
	        json.endArray();
	    }
	    json.endObject();
	}


    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        Builder() { }
        public Builder add(URLMappings existing)
        {
            return add(existing.mappings());
        }
        public Builder add(Iterable<URLMapping> mappings)
        {
            for (URLMapping mapping: mappings)
                add(mapping);
            return this;            
        }
        public URLMappings build()
        {
            return new URLMappings(mappings.build());
        }
        public Builder add(URLMapping mapping)
        {
            mappings.add(mapping);
            return this;
        }
        /**
         * Shared by every add call; build creates the URLMappings from what has been collected so
         * far, ordered by URLMapping.COMPARATOR.
         */
        private final ImmutableSet.Builder<URLMapping> mappings = Immutables.sets().builder()
                                                                       .ordering(Ordering.SORTED)
                                                                       .comparator(URLMapping.COMPARATOR);
    }


    /*
     * Instance data
     */
    private final Set<URLMapping> mappings;
}
