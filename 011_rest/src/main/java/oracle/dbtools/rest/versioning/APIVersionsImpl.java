package oracle.dbtools.rest.versioning;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;

/**
 * Fixed catalog of versions held in natural order, so the last element is the newest.
 */
public class APIVersionsImpl implements APIVersions {

    @Override
    public APIVersion latest() {
        // This throws NoSuchElementException if no versions were added, which the constructor
        // rules out.
        return versions.last();
    }

    @Override
    public APIVersion version(CharSequence versionNumber) {
        if (versionNumber == null) return null;
        String text = versionNumber.toString();
        // Lookup is by exact text, so "19.2" does not match "19.2.0".
        return versionLookup.get(text);
    }

    @Override
    public Set<APIVersion> versions() {
        // Ensure returned set has proper ordering, most recent version is first.
        //
        Set<APIVersion> copyVersions = new LinkedHashSet<>();
        copyVersions.addAll(versions.descendingSet());
        
        return copyVersions;
    }



    public APIVersionsImpl() {

        // In order to know the APIVersion that a version transitions to, ACTIVE APIs are added to a set
        // as they are presented. DEPRECATED APIs are added by referencing previous (to set the next APIVersion)
        // and setting next in the constructor.
        //
        // Hence, DEPRECATED APIs must be presented before ACTIVE APIs.
        //
        
        addVersion("18.3.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2020-12-31T00:00:00.00Z"));
        addVersion("18.4.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2021-03-01T00:00:00.00Z"));
        addVersion(VERSION_19_1_0, APIVersionLifecycle.DEPRECATED, Instant.parse("2021-06-01T00:00:00.00Z"));
        // The ACTIVE version is added last, so it becomes latest(). It links back to its previous
        // version but never gets a next.
        addVersion(VERSION_19_2_0, APIVersionLifecycle.ACTIVE, null);

        // The lookup map is built after all additions, so it holds the rebuilt instances that
        // carry next links.
        this.versionLookup = new HashMap<String, APIVersion>();
        for (APIVersion version : versions) {
            versionLookup.put(version.versionNumber(), version);
        }
    }

    private void addVersion(final String versionNumber, final APIVersionLifecycle lifecycle, final Instant terminationDate) {
        // This relies on versions being added in ascending order, so last() is the immediately
        // older version.
        final APIVersion previous = (versions.isEmpty()) ? null : versions.last();

        if (lifecycle == APIVersionLifecycle.ACTIVE) {
            final APIVersion newVersion = APIVersion.valueOf(versionNumber).modify().previous(previous).build();
            versions.add(newVersion);

            // Update the next version in the older previous version.
            //
            if (null != previous) {
                final APIVersion modifiedPrevious = previous.modify().next(newVersion).build();
                versions.remove(previous);
                versions.add(modifiedPrevious);
            }
        }

        if (lifecycle == APIVersionLifecycle.DEPRECATED) {
            final APIVersion newVersion = APIVersion.valueOf(versionNumber).modify()
                    .lifecycle(lifecycle)
                    .terminationDate(terminationDate)
                    .previous(previous)
                    .build();

            versions.add(newVersion);

            // Update the next version in the older previous version.
            //
            if (null != previous) {
                // The older version is immutable, so it is rebuilt with the next link and swapped
                // into the set. Without the remove, the equal stale entry would stay and the add
                // would be ignored.
                final APIVersion modifiedPrevious = previous.modify().next(newVersion).build();
                versions.remove(previous);
                versions.add(modifiedPrevious);
            }
        }
    }


    private final TreeSet<APIVersion> versions = new TreeSet<APIVersion>();
    private final Map<String, APIVersion> versionLookup;
}
