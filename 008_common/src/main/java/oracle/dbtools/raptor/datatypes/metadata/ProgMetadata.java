package oracle.dbtools.raptor.datatypes.metadata;

import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A stored procedure or function (standalone or in a package) with its signatures, one per
 * overload.
 */
public final class ProgMetadata
{
    /**
     * Names a stored program: its owner, its package (null for a standalone program) and its name.
     */
    public static final class ProgIdentifier
    {
        private final String owner;

        private final String packageName;

        private final String programName;

        /**
         * @param owner the owning schema
         * @param packageName the package, or null for a standalone program
         * @param programName the program
         */
        public ProgIdentifier(final String owner, final String packageName, final String programName)
        {
            this.owner = owner;
            this.packageName = packageName;
            // Only the program name is required; owner and package may be null.
            this.programName = Objects.requireNonNull(programName);
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (!(obj instanceof ProgIdentifier))
            {
                return false;
            }
            final ProgIdentifier other = (ProgIdentifier) obj;
            return Objects.equals(this.owner, other.owner) && Objects.equals(this.packageName, other.packageName)
                    && this.programName.equals(other.programName);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(this.owner, this.packageName, this.programName);
        }

        @Override
        public String toString()
        {
            // Writes, for example, HR.PKG.PROC, or just PROC when there is no owner or package.
            return (this.owner == null ? "" : this.owner + ".")
                    + (this.packageName == null ? "" : this.packageName + ".") + this.programName;
        }
    }

    /**
     * Key of the signature of a program that is not overloaded.
     */
    private static final int NOT_OVERLOADED = 0;

    private final ProgIdentifier identifier;

    private final SortedMap<Integer, SigMetadata> signatures;

    /**
     * @param identifier the program
     * @param signatures its signatures
     */
    public ProgMetadata(final ProgIdentifier identifier, final Iterable<SigMetadata> signatures)
    {
        this.identifier = Objects.requireNonNull(identifier);
        // The TreeMap keeps signatures sorted by overload number, so the first key is the lowest.
        final SortedMap<Integer, SigMetadata> byOverload = new TreeMap<>();
        for (final SigMetadata signature : signatures)
        {
            // A signature without an overload is stored under 0. If two signatures land on the
            // same key, the later one replaces the earlier.
            byOverload.put(signature.getOverload() == null ? NOT_OVERLOADED : signature.getOverload(), signature);
        }
        this.signatures = Collections.unmodifiableSortedMap(byOverload);
    }

    /**
     * @param overload an overload number, or null for the program's only (or first) signature
     * @return that signature, or null when the program has no such overload
     */
    public SigMetadata getSignature(final Integer overload)
    {
        if (overload == null)
        {
            // Null picks the lowest key: 0 for a program that is not overloaded, and 1 when the
            // overloads are 1 and 2.
            return this.signatures.isEmpty() ? null : this.signatures.get(this.signatures.firstKey());
        }
        // A signature stored without an overload is found here only by passing 0 or null.
        return this.signatures.get(overload);
    }

    @Override
    public String toString()
    {
        return "ProgMetadata [" + this.identifier + ", " + this.signatures.values() + "]";
    }
}
