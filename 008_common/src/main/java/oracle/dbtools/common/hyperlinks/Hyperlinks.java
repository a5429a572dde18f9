package oracle.dbtools.common.hyperlinks;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Makes hyperlinks and finds them in lists.
 */
public final class Hyperlinks
{
    /**
     * Finds the first link of a list that meets the conditions given, e.g.
     * {@code Hyperlinks.from(links).first().rel("search").select()}.
     */
    public static final class Selection
    {
        private Selection(final Iterable<Hyperlink> links)
        {
            this.links = links;
        }

        /**
         * Selects the first match (the only mode; kept for readability of the query).
         */
        public Selection first()
        {
            // This returns the same selection, so the rest of the chain is unchanged.
            return this;
        }

        /**
         * Only links with the relation type.
         */
        public Selection rel(final String rel)
        {
            // Calling this again replaces the earlier relation type. A null relation type matches
            // every link.
            this.rel = rel;
            return this;
        }

        /**
         * The first link meeting the conditions, or null.
         */
        public Hyperlink select()
        {
            for (final Hyperlink link : links)
            {
                // Null entries are skipped. With no relation type set, the first non-null link is
                // returned.
                if (link != null && (rel == null || rel.equals(link.rel())))
                {
                    return link;
                }
            }
            return null;
        }

        private final Iterable<Hyperlink> links;
        private String rel;
    }

    private Hyperlinks()
    {
    }

    /**
     * A query over the links; a null list has no links.
     */
    public static Selection from(final Iterable<Hyperlink> links)
    {
        // The links are copied now, so later changes to the source do not affect the query.
        final List<Hyperlink> copy = new ArrayList<>();
        if (links != null)
        {
            for (final Hyperlink link : links)
            {
                copy.add(link);
            }
        }
        return new Selection(Collections.unmodifiableList(copy));
    }

    /**
     * A builder of a link with the relation type and target (in its ASCII form).
     */
    public static Hyperlink.Builder linkBuilder(final String rel, final URI href)
    {
        // A null target fails here rather than when the link is built. toASCIIString
        // percent-encodes any non-ASCII characters.
        return Hyperlink.builder().rel(rel).href(Objects.requireNonNull(href).toASCIIString());
    }

    public static HyperlinkSet.Builder setBuilder()
    {
        return new HyperlinkSet.Builder();
    }
}
