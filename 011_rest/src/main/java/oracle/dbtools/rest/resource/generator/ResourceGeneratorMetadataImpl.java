package oracle.dbtools.rest.resource.generator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * Specifies member fields of ResouceGeneratorMetadata that represents a resource.
 */
public class ResourceGeneratorMetadataImpl implements ResourceGeneratorMetadata, ImmutableBean {
    /**
     * All fields are final; the map and set come from the builder, which builds immutable
     * collections.
     */
    private final Set<String> allowedOrigins;
    private final ResourceHandlerContent content;
    private final boolean editable;
    private final String etag;
    private final PaginationMetadata pagination;
    private final Map<String, String> parameterAliasing;
    private final Map<String, ResourceGeneratorParameter> parameters;
    private final RoutePattern pattern;
    private final String sourceType;

    /**
     * Constructor
     *
     * @param pattern Represents the URI pattern for a resource
     * @param sourceType The object that ultimately identifies the schema object reference type
     * @param pagination Current metadata used for pagination
     * @param allowedOrigins The caller-supplied allowed origins
     * @param parameters The parameters of the resource, keyed by name
     * @param content Object containing the content/script
     * @param editable Flag for modifying resources
     * @param etag ETag header value for the resource
     */
    private ResourceGeneratorMetadataImpl(RoutePattern pattern, String sourceType, PaginationMetadata pagination,
            Set<String> allowedOrigins, Map<String, ResourceGeneratorParameter> parameters, ResourceHandlerContent content, boolean editable, String etag) {
        super();
        this.pattern = pattern;
        this.sourceType = sourceType;
        this.pagination = pagination;
        this.allowedOrigins = allowedOrigins;
        this.parameters = parameters;
        this.content = content;
        this.editable = editable;
        this.etag = etag;
        // Aliases are computed once from the parameter set, so getAlias only looks them up. Throws
        // if parameters is null.
        parameterAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, parameters.values());
    }

    /**
     * @return the list of allowed origins
     */
    @Override
    public Iterable<String> allowedOrigins() {
        return allowedOrigins;
    }

    /**
     * @return the Object containing the content/script
     */
    @Override
    public ResourceHandlerContent content() {
        return content;
    }

    /**
     * @return Flag for modifying resources
     */
    @Override
    public boolean editable() {
        return editable;
    }

    /**
     * Checks to see if there is another ResourceGeneratorMetadataImpl with multiple fields that match this one.
     *
     * @param obj The supplied object
     * @return Boolean that indicates whether the object matches ResourceGeneratorMetadataImpl
     */
    @Override
    public boolean equals(Object obj) {
        // equals ignores allowedOrigins and the alias map, so two instances differing only in
        // origins are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResourceGeneratorMetadataImpl other = (ResourceGeneratorMetadataImpl) obj;
        if (content == null) {
            if (other.content != null) {
                return false;
            }
        } else if (!content.equals(other.content)) {
            return false;
        }
        if (editable != other.editable) {
            return false;
        }
        if (etag == null) {
            if (other.etag != null) {
                return false;
            }
        } else if (!etag.equals(other.etag)) {
            return false;
        }
        if (pagination == null) {
            if (other.pagination != null) {
                return false;
            }
        } else if (!pagination.equals(other.pagination)) {
            return false;
        }
        if (parameters == null) {
            if (other.parameters != null) {
                return false;
            }
        } else if (!parameters.equals(other.parameters)) {
            return false;
        }
        if (pattern == null) {
            if (other.pattern != null) {
                return false;
            }
        } else if (!pattern.equals(other.pattern)) {
            return false;
        }
        if (sourceType == null) {
            if (other.sourceType != null) {
                return false;
            }
        } else if (!sourceType.equals(other.sourceType)) {
            return false;
        }
        return true;
    }

    /**
     * @return the ETAG header
     */
    @Override
    public String etag() {
        return etag;
    }

    /**
     *
     * @param aliasable The Aliasable
     * @return The unique alias ResourceGeneratorParameter.name()
     */
    @Override
    public String getAlias(Aliasable aliasable) {
        // Only the very same parameter instance held under that name gets an alias; an equal but
        // distinct object is rejected.
        if (aliasable instanceof ResourceGeneratorParameter) {
            ResourceGeneratorParameter param = parameters.get(aliasable.name());
            if (aliasable == param) {
                return AliasingGenerator.getAlias(parameterAliasing, param.name());
            }
        }
        // Every unmatched object ends here, with its name as the exception message.
        throw new IllegalArgumentException(aliasable.name());
    }

    /**
     * @return hashcode based on ResourceGeneratorMetadataImpl fields (etag, pagination, parameters, etc.).
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, leaving out allowedOrigins, to keep equal objects with
        // equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (editable ? 1231 : 1237);
        result = prime * result + ((etag == null) ? 0 : etag.hashCode());
        result = prime * result + ((pagination == null) ? 0 : pagination.hashCode());
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((sourceType == null) ? 0 : sourceType.hashCode());
        return result;
    }

    /**
     * Create a builder from the metadata.
     *
     * @return the builder (interface)
     */
    @Override
    public ResourceGeneratorMetadataImpl.Builder modify() {
        // The builder starts from this object's values; building from it never changes this
        // instance.
        return builder(this);
    }

    /**
     * @return the chosen pagination metadata
     */
    @Override
    public PaginationMetadata pagination() {
        return pagination;
    }

    /**
     * @return the parameters of the resource
     */
    @Override
    public Iterable<ResourceGeneratorParameter> parameters() {
        return parameters.values();
    }

    /**
     * @return the URI pattern for the Metadata
     */
    @Override
    public RoutePattern pattern() {
        return pattern;
    }

    /**
     * @return the parameter that ultimately identifies the schema object reference type
     */
    @Override
    public String sourceType() {
        return sourceType;
    }

    /**
     * Generates String using the ResourceGeneratorMetadataImpl fields (pattern, content, editable, pagination, etc.).
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ResourceGeneratorMetadataImpl [pattern=");
        builder.append(pattern);
        builder.append(", content=");
        builder.append(content);
        builder.append(", editable=");
        builder.append(editable);
        builder.append(", etag=");
        builder.append(etag);
        builder.append(", pagination=");
        builder.append(pagination);
        builder.append(", parameters=");
        // Parameters are printed through paramsToString so each one can render itself using this
        // metadata.
        builder.append(paramsToString(parameters.values().iterator()));
        builder.append(", sourceType=");
        builder.append(sourceType);
        builder.append("]");
        return builder.toString();
    }

    /**
     * @param parameterName Name of the parameter.
     * @return whether the resource has a parameter with that name.
     */
    @Override
    public boolean uses(String parameterName) {
        return parameters.containsKey(parameterName);
    }

    /**
     *
     * @param it Iterator over the parameter elements.
     * @return A string created from the combination of the parameter elements.
     */
    private String paramsToString(Iterator<ResourceGeneratorParameter> it) {
        // An empty iterator prints "[]", without calling next.
        if (!it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for ( ; ; ) {
            ResourceGeneratorParameter e = it.next();
            // Each parameter renders itself with this metadata, which can include its alias.
            sb.append(e.toString(this));
            if (!it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    /**
    *
    * @return Builder that can creates ResourceGeneratorMetadataImpl objects
    */
    public static ResourceGeneratorMetadataImpl.Builder builder() {
        return new ResourceGeneratorMetadataImpl.Builder();
    }

    /**
    *
    * @param existing An existing ResourceGeneratorMetadataImpl object
    * @return Builder that can creates ResourceGeneratorMetadataImpl objects based on the existing object's fields
    */
    public static ResourceGeneratorMetadataImpl.Builder builder(ResourceGeneratorMetadata existing) {
        return new ResourceGeneratorMetadataImpl.Builder(existing);
    }

    /**
     * Static method used to see if there's another matching object
     *
     * @param obj1 Object of any type
     * @param obj2 Object of any type
     * @return boolean that says whether the two objects match
     */
    private static boolean _equals( Object obj1, Object obj2 )
    {
      // Null-tolerant equality: two nulls match, a null and a non-null do not.
      if ( null == obj1 )
      {
        return null == obj2;
      }
      return obj1.equals ( obj2 );
    }

    /**
     * Static method used to generate a hashcode for existing objects
     *
     * @param values Object of any type
     * @return hashcode for the object
     */
    private static int _hashCode( Object... values )
    {
      // Arrays.hashCode accepts nulls and mixed types, boxing primitives passed as varargs.
      return Arrays.hashCode ( values );
    }

    /**
     * Fluent builder for the ResourceGeneratorMetadata
     */
    public static class Builder implements ResourceGeneratorMetadata.Builder
    {
        /**
         * Defaults: no origins, not editable, empty etag, not paginated; pattern, content and
         * sourceType stay null until set.
         */
        private Set<String> allowedOrigins = Collections.<String>emptySet();
        private ResourceHandlerContent content;
        private boolean editable = false;
        private String etag = "";
        private PaginationMetadata pagination = PaginationMetadata.NOT_PAGINATED;
        private final ImmutableMap.Builder<String, ResourceGeneratorParameter> parameters = Immutables.maps ().builder ();
        private RoutePattern pattern;
        private String sourceType;

        Builder ()
        {

        }

        /**
         * Copies every field, including allowedOrigins, from the existing metadata.
         */
        Builder ( ResourceGeneratorMetadata existing )
        {
          this();
          this.sourceType = existing.sourceType();
          this.pattern = existing.pattern();
          this.pagination = existing.pagination();
          this.allowedOrigins = Iterables.asSet(existing.allowedOrigins());

          for (ResourceGeneratorParameter parameter : existing.parameters()) {
            // Parameters are keyed by name; adding a parameter whose name is already present is
            // handled by the map builder.
            this.parameters.add ( parameter.name(), parameter );
          }
          this.content = existing.content();
          this.editable = existing.editable();
          this.etag = existing.etag();
        }

        @Override
        public Builder add( Iterable<ResourceGeneratorParameter> parameters )
        {
          for ( ResourceGeneratorParameter parameter : parameters )
          {
            add( parameter );
          }
          return this;
        }

        @Override
        public Builder add( ResourceGeneratorParameter parameter )
        {
          this.parameters.add ( parameter.name(), parameter );
          return this;
        }

        @Override
        public Builder allowedOrigins(String... origins) {
          Set<String> allowed;
            ImmutableSet.Builder<String> allowedBuilder = Immutables.sets().builder();
            for (String origin: origins)
              allowedBuilder.add ( origin.toLowerCase() );
            allowed = allowedBuilder.build ();
          this.allowedOrigins = allowed;
          return this;
        }

        @Override
        public ResourceGeneratorMetadata build() {
            // Each call builds a fresh immutable parameter map; the builder stays usable
            // afterwards.
            ImmutableMap<String, ResourceGeneratorParameter> parameters = this.parameters.build ();
            return new ResourceGeneratorMetadataImpl(pattern, sourceType, pagination, allowedOrigins, parameters, content, editable, etag);
        }

        @Override
        public Builder content(final CharSequence content) {
            // Plain text is wrapped as handler content, so both overloads store the same field.
            return content( new TextResourceHandlerContent(content) );
        }


        @Override
        public Builder content(final ResourceHandlerContent content) {
            this.content = content;
            return this;
        }

        @Override
        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        /**
         * Compares the builder with any metadata, but only on pagination, parameters, content,
         * editable and etag. It compares the builder's parameter map builder with
         * other.parameters(), an Iterable.
         */
        @Override
        public boolean equals(Object obj) {
          if ( this == obj )
          {
            return true;
          }
          if ( obj == null )
          {
            return false;
          }
          if ( ! (obj instanceof ResourceGeneratorMetadata) )
          {
            return false;
          }
          ResourceGeneratorMetadata other = (ResourceGeneratorMetadata) obj;
          if ( !ResourceGeneratorMetadataImpl._equals ( this.pagination, other.pagination () ) )
          {
            return false;
          }
          if ( !ResourceGeneratorMetadataImpl._equals ( this.parameters, other.parameters() ) )
          {
            return false;
          }
          if ( !ResourceGeneratorMetadataImpl._equals ( this.content, other.content() ) )
          {
            return false;
          }
          if ( !ResourceGeneratorMetadataImpl._equals ( this.editable, other.editable() ) )
          {
            return false;
          }
          if ( !ResourceGeneratorMetadataImpl._equals ( this.etag, other.etag() ) )
          {
            return false;
          }
          return true;
        }

        @Override
        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        @Override
        public int hashCode()
        {
          // Hashes the same five fields that equals compares.
          int result = ResourceGeneratorMetadataImpl._hashCode( 
                                                           this.pagination, 
                                                           this.parameters, 
                                                           this.content,
                                                           this.editable,
                                                           this.etag);
          return result;
        }

        @Override
        public Builder pagination(int limit, PaginationStrategy strategy) {
            // Shorthand that wraps a limit and strategy in new pagination metadata.
            return pagination(new PaginationMetadataImpl(limit, strategy));
        }

        @Override
        public Builder pagination(PaginationMetadata pagination) {
            this.pagination = pagination;
            return this;
        }

        @Override
        public Builder pattern(RoutePattern pattern) {
            this.pattern = pattern;
            return this;
        }

        @Override
        public Builder remove(String parameterName) {
            parameters.remove( parameterName );
            return this;
        }

        @Override
        public Builder sourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }
        
        @Override
        public String toString() {
            // Renders by building a full instance, so each call recomputes parameter aliases.
            return build().toString ();
        }
    }
}
