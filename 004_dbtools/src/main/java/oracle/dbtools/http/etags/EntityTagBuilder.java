package oracle.dbtools.http.etags;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * Builds an entity tag from appended text: by default the text is digested (SHA-256, Base64) into
 * the tag value; with {@code digest(false)} the text is the value.
 */
class EntityTagBuilder implements EntityTag.Builder
{
    EntityTagBuilder()
    {
    }

    @Override
    public EntityTag.Builder append(CharSequence text)
    {
        // Appending null adds nothing, so it does not change the tag.
        if (text != null)
        {
            this.text.append(text);
        }
        return this;
    }

    @Override
    public EntityTag build()
    {
        String value = text.toString();
        if (digest)
        {
            // The digest covers all text appended so far, so calling build again after more
            // appends gives a different value.
            value = Base64.byteArrayToBase64(Digests.builder().digest(value).build());
        }
        return new EntityTagImpl(value, strength);
    }

    @Override
    public EntityTag.Builder digest(boolean digest)
    {
        this.digest = digest;
        return this;
    }

    @Override
    public EntityTag.Builder strength(EntityTag.Strength strength)
    {
        // A null strength falls back to STRONG, which is also the default.
        this.strength = strength == null ? EntityTag.Strength.STRONG : strength;
        return this;
    }

    private boolean digest = true;
    private EntityTag.Strength strength = EntityTag.Strength.STRONG;
    private final StringBuilder text = new StringBuilder();
}
