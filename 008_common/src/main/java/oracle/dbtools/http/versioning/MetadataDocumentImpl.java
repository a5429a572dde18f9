/*
 * Holds the five properties of a metadata document, set once through the Builder and read through
 * the MetadataDocument accessors. The builder collects values with chained setters, and build
 * passes the builder itself to the private constructor, which checks the required fields and
 * copies every value. Name, alias and path are required; the introducing version and media type
 * may stay null.
 */
package oracle.dbtools.http.versioning;

import java.util.Objects;

/**
 * An immutable {@link MetadataDocument}, made by its {@link Builder}.
 */
public final class MetadataDocumentImpl implements MetadataDocument
{
    /**
     * Builds a {@link MetadataDocumentImpl}.
     */
    public static final class Builder
    {
        private String alias;

        private APIVersion introducedSince;

        private String mediaType;

        private String name;

        private String path;

        /**
         * The constructor is private, so builder() is the only way to get one.
         */
        private Builder()
        {
        }

        public Builder alias(final String alias)
        {
            this.alias = alias;
            return this;
        }

        /**
         * @return the document
         * @throws NullPointerException if the name, alias or path is missing
         */
        public MetadataDocument build()
        {
            return new MetadataDocumentImpl(this);
        }

        public Builder introducedSince(final APIVersion introducedSince)
        {
            this.introducedSince = introducedSince;
            return this;
        }

        public Builder mediaType(final String mediaType)
        {
            this.mediaType = mediaType;
            return this;
        }

        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        public Builder path(final String path)
        {
            this.path = path;
            return this;
        }
    }

    private final String alias;

    private final APIVersion introducedSince;

    private final String mediaType;

    private final String name;

    private final String path;

    /**
     * Checks name, then alias, then path, so when several are missing the exception names the
     * first of them; for example it names name when all three are unset.
     */
    private MetadataDocumentImpl(final Builder builder)
    {
        this.name = Objects.requireNonNull(builder.name, "name");
        this.alias = Objects.requireNonNull(builder.alias, "alias");
        this.path = Objects.requireNonNull(builder.path, "path");
        this.introducedSince = builder.introducedSince;
        this.mediaType = builder.mediaType;
    }

    @Override
    public String alias()
    {
        return this.alias;
    }

    @Override
    public boolean equals(final Object other)
    {
        // instanceof is false for null, so null needs no separate check.
        if (!(other instanceof MetadataDocumentImpl))
        {
            return false;
        }
        final MetadataDocumentImpl that = (MetadataDocumentImpl) other;
        // The required fields are never null after construction, so equals is called on them
        // directly; the two optional ones go through Objects.equals.
        return this.name.equals(that.name) && this.alias.equals(that.alias) && this.path.equals(that.path)
                && Objects.equals(this.mediaType, that.mediaType)
                && Objects.equals(this.introducedSince, that.introducedSince);
    }

    @Override
    public int hashCode()
    {
        // Hashes only the required fields; objects that are equal under equals share these three,
        // so their hashes agree even though the optional fields are left out.
        return Objects.hash(this.name, this.alias, this.path);
    }

    @Override
    public APIVersion introducedSince()
    {
        return this.introducedSince;
    }

    @Override
    public String mediaType()
    {
        return this.mediaType;
    }

    @Override
    public String name()
    {
        return this.name;
    }

    @Override
    public String path()
    {
        return this.path;
    }

    @Override
    public String toString()
    {
        return this.name + " (" + this.path + ")";
    }

    /**
     * @return a builder of a new document
     */
    public static Builder builder()
    {
        return new Builder();
    }
}
