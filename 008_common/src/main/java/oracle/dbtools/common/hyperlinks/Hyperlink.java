/*
 * Holds one immutable link (target, media type, method, profile, relation and whether the target
 * still holds placeholders), created through the nested Builder and written to JSON by
 * HyperlinkSerializer. A templated link is filled in by encode, which builds a new link through
 * modify() and recomputes the templated flag from the expanded text. The JSON creator reads back
 * the same property names the serializer writes.
 */
package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Template;

@JsonSerialize(using = HyperlinkSerializer.class)
public final class Hyperlink {

    /**
     * Looks only at the first '{' and needs a later '}' with at least one character between them.
     * In "/a/{id}" the '{' is at 3 and the '}' at 6, which is past 4, so the result is true.
     * "/a/{}" has the '}' right after the '{' and gives false, as does a '{' that ends the text.
     */
    private static boolean isTemplated(final String text) {
        boolean templated = false;
        final int leftBrace = text.indexOf('{');
        if (leftBrace != -1 && leftBrace < text.length() - 1) {
            final int rightBrace = text.indexOf('}', leftBrace);
            if (rightBrace != -1 && rightBrace > leftBrace + 1) {
                templated = true;
            }
        }
        return templated;
    }

    private final String href;
    private final String mediaType;
    private final String method;
    private final String profile;
    private final String rel;
    private final boolean templated;
    private Hyperlink(final String href, final String mediaType, final String method, final String profile, final String rel,
            final boolean templated) {
        this.href = href;
        this.mediaType = mediaType;
        this.method = method;
        this.profile = profile;
        this.rel = rel;
        this.templated = templated;
    }

    /**
     * Only a link already flagged templated is expanded, and any other link is returned as is,
     * even if its href holds braces. After expansion the flag is recomputed, so the new link stays
     * templated only if the expanded text still holds a placeholder.
     */
    public Hyperlink encode(final Map<String, String> parameters) {
        if (this.templated()) {
            final Template template = new Template(this.href());
            final String encoded = template.encode(parameters);
            final boolean templated = isTemplated(encoded);
            final Hyperlink modified = this.modify().href(encoded).templated(templated).build();
            return modified;
        } else {
            return this;
        }
    }

    /**
     * The varargs are turned into a map by Maps.toMap and then expanded exactly as the map
     * overload does.
     */
    public Hyperlink encode(final String... parameterPairs) {
        final Map<String, String> parameters = Maps.toMap(parameterPairs);
        return this.encode(parameters);
    }

    /**
     * Compares all six fields, with two null fields counting as equal, so it agrees with the
     * fields used by hashCode.
     */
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
        final Hyperlink other = (Hyperlink) obj;
        if (this.href() == null) {
            if (other.href() != null) {
                return false;
            }
        } else if (!this.href().equals(other.href())) {
            return false;
        }
        if (this.mediaType() == null) {
            if (other.mediaType() != null) {
                return false;
            }
        } else if (!this.mediaType().equals(other.mediaType())) {
            return false;
        }
        if (this.method() == null) {
            if (other.method() != null) {
                return false;
            }
        } else if (!this.method().equals(other.method())) {
            return false;
        }
        if (this.profile() == null) {
            if (other.profile() != null) {
                return false;
            }
        } else if (!this.profile().equals(other.profile())) {
            return false;
        }
        if (this.rel() == null) {
            if (other.rel() != null) {
                return false;
            }
        } else if (!this.rel().equals(other.rel())) {
            return false;
        }
        if (this.templated() != other.templated()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.href() == null ? 0 : this.href().hashCode());
        result = prime * result + (this.mediaType() == null ? 0 : this.mediaType().hashCode());
        result = prime * result + (this.method() == null ? 0 : this.method().hashCode());
        result = prime * result + (this.profile() == null ? 0 : this.profile().hashCode());
        result = prime * result + (this.rel() == null ? 0 : this.rel().hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (this.templated() ? 1231 : 1237);
        return result;
    }

    public String href() {
        return this.href;
    }

    public String mediaType() {
        return this.mediaType;
    }

    public String method() {
        return this.method;
    }

    /**
     * Returns a builder preloaded with every field, so changing it and calling build yields a new
     * link and leaves this one untouched.
     */
    public Builder modify() {
        return builder().href(this.href).mediaType(this.mediaType).method(this.method).profile(this.profile).rel(this.rel)
                .templated(this.templated);
    }

    public String profile() {
        return this.profile;
    }

    public String rel() {
        return this.rel;
    }

    public boolean templated() {
        return this.templated;
    }

    @Override
    public String toString() {
        return "Hyperlink [href=" + this.href + ", mediaType=" + this.mediaType + ", method=" + this.method + ", profile="
                + this.profile + ", rel=" + this.rel + ", templated=" + this.templated + "]";
    }

    /**
     * This is package-private, so code outside this package gets a fresh builder only through
     * modify() on an existing link.
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson creator. An absent or null "templated" property becomes false, and the flag is taken
     * as given rather than recomputed from href.
     */
    @JsonCreator
    private static Hyperlink deserialize(@JsonProperty("href") final String href, @JsonProperty("mediaType") final String mediaType,
            @JsonProperty("method") final String method, @JsonProperty("profile") final String profile,
            @JsonProperty("rel") final String rel, @JsonProperty("templated") final Boolean templated) {
        return builder().href(href).mediaType(mediaType).method(method).profile(profile).rel(rel).templated(templated == null ? false : templated.booleanValue())
                .build();
    }

    /**
     * Fields start as null and false, so any property left unset is null in the built link. build
     * can be called repeatedly, each call producing a new link.
     */
    public static class Builder {

        private String href;
        private String mediaType;
        private String method;
        private String profile;
        private String rel;
        private boolean templated;

        private Builder() {
        }

        public Hyperlink build() {
            return new Hyperlink(this.href, this.mediaType, this.method, this.profile, this.rel, this.templated);
        }

        public Builder href(final String href) {
            this.href = href;
            return this;
        }

        /**
         * Accepts any CharSequence and stores its string form, keeping null as null; method
         * applies the same conversion.
         */
        public Builder mediaType(final CharSequence mediaType) {
            this.mediaType = mediaType == null ? null : mediaType.toString();
            return this;
        }

        public Builder method(final CharSequence method) {
            if (method == null) {
                this.method = null;
            } else {
                this.method = method.toString();
            }

            return this;
        }

        public Builder profile(final String profile) {
            this.profile = profile;
            return this;
        }

        public Builder rel(final String rel) {
            this.rel = rel;
            return this;
        }

        public Builder templated(final boolean templated) {
            this.templated = templated;

            return this;
        }

    }
}
