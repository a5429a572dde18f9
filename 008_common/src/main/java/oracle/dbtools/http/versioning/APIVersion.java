package oracle.dbtools.http.versioning;

import java.time.Instant;

import oracle.dbtools.common.utils.Version;

/**
 * A version of a versioned API, such as {@code 19.2.0}, with its life cycle and its neighbouring
 * versions. Versions are ordered and equal as their numbers are (see {@link Version}).
 */
public final class APIVersion implements Comparable<APIVersion>
{
    private APIVersion(Builder b)
    {
        this.versionNumber = b.versionNumber;
        // The number is parsed once. compareTo, equals and hashCode use it rather than the text,
        // the lifecycle or the neighbours.
        this.number = new Version(b.versionNumber);
        this.lifecycle = b.lifecycle;
        this.terminationDate = b.terminationDate;
        this.previous = b.previous;
        this.next = b.next;
    }

    /**
     * Orders by version number; no version (null) comes before every version.
     */
    @Override
    public int compareTo(APIVersion other)
    {
        // Any version compares above null.
        return other == null ? 1 : number.compareTo(other.number);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The lifecycle, termination date and neighbours are ignored, in line with hashCode, so
        // versions with equal numbers are equal even if those differ.
        return obj instanceof APIVersion && number.equals(((APIVersion) obj).number);
    }

    @Override
    public int hashCode()
    {
        return number.hashCode();
    }

    /**
     * True when this version comes before the other; nothing comes before no version.
     */
    public boolean isEarlierThan(APIVersion other)
    {
        // A null other always gives false.
        return other != null && compareTo(other) < 0;
    }

    /**
     * Whether the version is the active one or deprecated.
     */
    public APIVersionLifecycle lifecycle()
    {
        return lifecycle;
    }

    /**
     * A builder starting from this version.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * The version that followed this one, or null.
     */
    public APIVersion next()
    {
        return next;
    }

    /**
     * The version this one followed, or null.
     */
    public APIVersion previous()
    {
        return previous;
    }

    /**
     * When a deprecated version stops being served, or null.
     */
    public Instant terminationDate()
    {
        return terminationDate;
    }

    @Override
    public String toString()
    {
        return versionNumber;
    }

    /**
     * The version number, such as {@code 19.2.0}.
     */
    public String versionNumber()
    {
        return versionNumber;
    }

    /**
     * An active version with the given number.
     *
     * @throws IllegalArgumentException when the text is not a dotted version number
     */
    public static APIVersion valueOf(String versionNumber)
    {
        // Accepts digits separated by single dots, such as 19 or 19.2.0. It rejects null, "19.",
        // ".2" and "v19". Only this factory checks the text.
        if (versionNumber == null || !versionNumber.matches("\\d+(\\.\\d+)*"))
        {
            throw new IllegalArgumentException("Not a version number: " + versionNumber);
        }
        Builder b = new Builder();
        b.versionNumber = versionNumber;
        // The builder's default lifecycle is ACTIVE, with no neighbours and no termination date.
        return b.build();
    }

    /**
     * Makes a changed copy of a version.
     */
    public static final class Builder
    {
        private Builder()
        {
        }

        /**
         * The parsed number is not copied, because the constructor rebuilds it from the text.
         */
        private Builder(APIVersion existing)
        {
            this.versionNumber = existing.versionNumber;
            this.lifecycle = existing.lifecycle;
            this.terminationDate = existing.terminationDate;
            // The neighbours are shared, not rebuilt. Their own next() and previous() still point
            // at the original version, not at the modified copy.
            this.previous = existing.previous;
            this.next = existing.next;
        }

        public APIVersion build()
        {
            return new APIVersion(this);
        }

        public Builder lifecycle(APIVersionLifecycle lifecycle)
        {
            // Null resets the lifecycle to ACTIVE, so a built version always has a lifecycle.
            this.lifecycle = lifecycle == null ? APIVersionLifecycle.ACTIVE : lifecycle;
            return this;
        }

        public Builder next(APIVersion next)
        {
            this.next = next;
            return this;
        }

        public Builder previous(APIVersion previous)
        {
            this.previous = previous;
            return this;
        }

        public Builder terminationDate(Instant terminationDate)
        {
            this.terminationDate = terminationDate;
            return this;
        }

        private APIVersionLifecycle lifecycle = APIVersionLifecycle.ACTIVE;
        private APIVersion next;
        private APIVersion previous;
        private Instant terminationDate;
        private String versionNumber;
    }

    private final APIVersionLifecycle lifecycle;
    private final APIVersion next;
    private final Version number;
    private final APIVersion previous;
    private final Instant terminationDate;
    private final String versionNumber;
}
