package oracle.dbtools.objects;

/**
 * Marks a value object whose state never changes once built. Its properties are the public
 * methods without parameters (for example {@code name()}), which writers such as the JSON object
 * writer read to serialize it; a method annotated {@link Serialize} with
 * {@link SerializationPolicy#NEVER} is left out.
 */
public interface ImmutableBean
{
}
