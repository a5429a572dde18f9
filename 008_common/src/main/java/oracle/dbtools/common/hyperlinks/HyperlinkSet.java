/*
 * Groups hyperlinks in an immutable multimap keyed by each link's rel, so several links may share
 * one relation. Instances come only from the nested Builder, whose add overloads create the
 * Hyperlink objects from a rel and href when needed. modify() copies every link back into a new
 * builder, so a set is changed by building a new set while the original stays as it was.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * An immutable set of hyperlinks, keyed by their link relation type.
 */
@JsonSerialize(using = HyperlinkSetSerializer.class)
public final class HyperlinkSet {
    public static class Builder {
        private final ImmutableMultiMap.Builder<String, Hyperlink> links = Immutables.multiMaps().builder();

        Builder() {
        }

        /**
         * The key always comes from link.rel(), so a stored link's rel and the key it is filed
         * under never disagree.
         */
        public Builder add(final Hyperlink link) {
            this.links.add(link.rel(), link);
            return this;
        }

        public Builder add(final Iterable<Hyperlink> links) {
            for (final Hyperlink link : links) {
                this.add(link);
            }

            return this;
        }

        public Builder add(final String rel, final String href) {
            return this.add(Hyperlink.builder().rel(rel).href(href).build());
        }

        /**
         * The templated flag is set as passed, not detected from href. Passing false with
         * "/a/{id}" yields a link that encode leaves alone.
         */
        public Builder add(final String rel, final String href, final boolean templated) {
            return this.add(Hyperlink.builder().rel(rel).href(href).templated(templated).build());
        }

        /**
         * toASCIIString percent-encodes any non-ASCII characters, so the stored href is plain
         * ASCII.
         */
        public Builder add(final String rel, final URI href) {
            return this.add(Hyperlink.builder().rel(rel).href(href.toASCIIString()).build());
        }

        public HyperlinkSet build() {
            return new HyperlinkSet(this.links.build());
        }

        public Builder clear() {
            this.links.clear();
            return this;
        }

        public Builder remove(final Object rel) {
            this.links.remove(rel);
            return this;
        }
    }

    /**
     * Set once by the private constructor from Builder.build, and nothing in this class changes it
     * afterwards.
     */
    private final ImmutableMultiMap<String, Hyperlink> links;

    private HyperlinkSet(final ImmutableMultiMap<String, Hyperlink> links) {
        this.links = links;
    }

    public boolean containsKey(final Object rel) {
        return this.links.containsKey(rel);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final HyperlinkSet other = (HyperlinkSet) obj;
        if (this.links == null) {
            if (other.links != null) {
                return false;
            }
        } else if (!this.links.equals(other.links)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a single link, as chosen by the multimap's get, even when several links share that
     * rel; values() returns all of them.
     */
    public Hyperlink get(final Object rel) {
        return this.links.get(rel);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.links == null ? 0 : this.links.hashCode());
        return result;
    }

    public boolean isEmpty() {
        return this.links.isEmpty();
    }

    /**
     * Creates a new builder pre-populated with a copy of the hyperlinks in this set.
     */
    public Builder modify() {
        // Each link is added again through add(Hyperlink), so it is filed under its own rel once
        // more.
        return new Builder().add(this.values());
    }

    public int size() {
        return this.links.size();
    }

    @Override
    public String toString() {
        return this.links.toString();
    }

    /**
     * Returns every hyperlink in this set, across all link relation types, as an immutable list.
     */
    public Collection<Hyperlink> values() {
        final ImmutableList.Builder<Hyperlink> links = Immutables.lists().builder();

        // Walks entries() rather than keys, so each link under a shared rel is included once for
        // each of its entries.
        for (final Map.Entry<String, Hyperlink> link : this.links.entries()) {
            links.add(link.getValue());
        }

        return links.build();
    }
}
