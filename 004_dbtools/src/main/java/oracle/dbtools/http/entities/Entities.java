/*
 * Static helpers build, combine and wrap HTTP entities and their header sets. Header sets are
 * always combined through a fresh EntityHeadersBuilder: addValues keeps every value of both sets,
 * merge first removes each name found in the new set so that its values replace the old ones, and
 * suppress only removes. The entity-level variants rebuild an entity from the stream returned by
 * the old entity's body() and the combined headers, and turn an IOException into an
 * InternalServerException. Two wrappers change how the body behaves: AlsoClose closes extra
 * dependents together with the body, and BufferedEntity reads the body into memory once so that it
 * can be read again.
 */
package oracle.dbtools.http.entities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.MaskedRenderer;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;

/**
 * Entity and entity header utils. Namely implements buffered entity and alsoclose.
 */
public final class Entities
{

  /**
   * Wraps a checked failure so that methods here can rethrow an IOException without declaring it.
   */
  private static InternalServerException internalError(Throwable cause,
                                                       Reason... reasons)
  {
    return new InternalServerException(cause, reasons);
  }

  // Prevents from instance construction
  private Entities()
  {
  }

  /**
   * The new entity is built on the stream returned by existing.body(), with headers that hold the
   * values of both sets.
   */
  public static Entity addValues(Entity existing, EntityHeaders additionalValues)
  {
    try {
      final EntityHeaders headers = existing.headers();
      final EntityHeaders newHeaders = addValues(headers, additionalValues);
      return entity(existing.body(), newHeaders);
    } catch (final IOException e) {
      throw internalError(e);
    }
  }

  /**
   * Duplicates are kept: if existing holds Accept a and additionalValues holds Accept b, the
   * result has Accept with a and then b.
   */
  public static EntityHeaders addValues(EntityHeaders existing,
                                        EntityHeaders additionalValues)
  {
    final EntityHeadersBuilder newHeaders = headers();
    newHeaders.add(existing);
    newHeaders.add(additionalValues);
    return newHeaders.build();
  }

  public static Entity alsoClose(Entity entity, Object... dependents)
  {
    return new AlsoClose(entity, dependents);
  }

  /**
   * The source entity is closed in the finally block whether reading succeeds or fails, so the
   * caller must not use it afterwards.
   */
  public static Entity buffer(Entity entity)
  {
    try {
      return new BufferedEntity(entity);
    } catch (final IOException e) {
      throw internalError(e);
    } finally {
      Closeables.close(entity);
    }
  }

  /**
   * Names are compared without regard to case, so Content-Type and content-type tie and the header
   * values decide the order.
   */
  public static int compareTo(EntityHeader eh1, EntityHeader eh2)
  {
    final String name1 = eh1.name().toLowerCase();
    final String name2 = eh2.name().toLowerCase();
    int c = name1.compareTo(name2);
    if (c == 0)
      c = Iterables.compare(eh1.values(), eh2.values());
    return c;
  }

  public static Entity entity(final InputStream body, EntityHeaders headers)
  {
    return new EntityImpl(body, headers);
  }

  public static boolean equals(EntityHeaders h1, EntityHeaders h2)
  {
    return h1.equals(h2);
  }

  public static EntityHeader header(CharSequence name, CharSequence... values)
  {
    return new EntityHeaderImpl(name, values);
  }

  public static EntityHeadersBuilder headers()
  {
    return new EntityHeadersBuilder();
  }

  /**
   * Takes alternating name and value arguments; see EntityHeadersBuilder.headers for how pairing
   * and null values are handled.
   */
  public static EntityHeaders headers(CharSequence... headerPairs)
  {
    return headers().headers(headerPairs).build();
  }

  public static EntityHeaders headers(EntityHeader... headers)
  {
    return headers().headers(headers).build();
  }

  public static Entity merge(Entity entity, EntityHeaders newValues)
  {
    try {
      final EntityHeaders headers = entity.headers();
      final EntityHeaders newHeaders = merge(headers, newValues);
      return entity(entity.body(), newHeaders);
    } catch (final IOException e) {
      throw internalError(e);
    }
  }

  /**
   * Removing each new name before adding makes the new values replace the old ones rather than
   * join them: existing Accept a with new Accept b gives only Accept b. Headers absent from
   * newValues stay as they were. Removal goes by lowercased name, so a differently cased spelling
   * is replaced too.
   */
  public static EntityHeaders merge(EntityHeaders existing,
                                    EntityHeaders newValues)
  {
    final EntityHeadersBuilder merged = new EntityHeadersBuilder();
    merged.add(existing);
    for (final CharSequence name : newValues.keySet()) {
      merged.remove(name);
    }
    merged.add(newValues);
    return merged.build();
  }

  public static String string(EntityHeader h)
  {
    return h.name() + ": " + Iterables.join(h, ", ");
  }

  public static EntityHeaders suppress(EntityHeaders existing,
                                       CharSequence... toSuppress)
  {
    final List<String> names = new ArrayList<String>(toSuppress.length);
    for (final CharSequence name : toSuppress) {
      names.add(name.toString());
    }
    return suppress(existing, names);
  }

  /**
   * Matching ignores case because the builder lowercases each name before it removes it.
   */
  public static EntityHeaders suppress(EntityHeaders existing,
                                       List<String> toSuppress)
  {
    final EntityHeadersBuilder merged = new EntityHeadersBuilder();
    merged.add(existing);
    for (final CharSequence name : toSuppress) {
      merged.remove(name);
    }
    return merged.build();
  }

  /**
   * The entries passed to MaskedRenderer carry the original header-name spelling, not the
   * lowercased key.
   */
  public static String toString(EntityHeaders headers)
  {
    return MaskedRenderer.getInstance().render(headers.entries());
  }

  /**
   * Returns -1 for a null value. Text that does not match the RFC 822 pattern throws an unchecked
   * exception. Parsing with the shared SimpleDateFormat is synchronized on that format.
   */
  static long toDateLong(CharSequence value)
  {
    try {
      if (null == value) {
        return -1L;
      } else {
        final Date d;
        // SimpleDateFormat keeps mutable parse state, so every caller must hold the lock on this
        // one static instance while it parses.
        synchronized (RFC_822_FORMAT) {
          d = RFC_822_FORMAT.parse(value.toString());
        }
        return d.getTime();
      }
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Parses a string value that represents an integer value
   * 
   * @param value
   *          String representation of an integer value.
   * @return the actual integer value represented in <em>value</em> or -1 if not specified.
   */
  static int toInt(CharSequence value)
  {
    if (value == null)
      return -1;
    // Text that is not a number throws NumberFormatException; nothing is trimmed, so surrounding
    // spaces also fail.
    return Integer.parseInt(value.toString());
  }

  /**
   * Every call is delegated to the wrapped entity except body and close, which go through
   * AlsoCloseStream; equality and hash code are those of the wrapped entity.
   */
  private static final class AlsoClose implements Entity
  {

    @Override
    public InputStream body() throws IOException
    {
      return new AlsoCloseStream(entity.body());
    }

    @Override
    public void close() throws IOException
    {
      // Closing asks the wrapped entity for a body stream, wraps it and closes it, which closes
      // the dependents if no stream has been closed yet.
      Closeables.close(body());
    }

    @Override
    public boolean equals(Object obj)
    {
      return entity.equals(obj);
    }

    @Override
    public int hashCode()
    {
      return entity.hashCode();
    }

    @Override
    public EntityHeaders headers()
    {
      return entity.headers();
    }

    @Override
    public String toString()
    {
      return entity.toString();
    }

    private AlsoClose(Entity entity, Object[] dependents)
    {
      this.entity = entity;
      this.dependents = dependents;
    }

    private class AlsoCloseStream extends FilterInputStream
    {

      @Override
      public void close() throws IOException
      {
        // The closed flag belongs to the enclosing AlsoClose, so every stream this entity hands
        // out shares it: only the first close of any of them closes the dependents and its
        // underlying stream.
        if (!closed) {
          closed = true;
          Closeables.close(dependents);
          Closeables.close(in);
        }
      }

      protected AlsoCloseStream(InputStream in)
      {
        super(in);
      }

    }

    private boolean closed = false;
    private final Object[] dependents;
    private final Entity entity;
  }

  /**
   * Holds the headers and the whole body in memory; close has no stream to release.
   */
  private static class BufferedEntity implements Entity
  {

    @Override
    public InputStream body() throws IOException
    {
      // Each call returns a new stream that starts at the first byte, so the body can be read any
      // number of times.
      return new ByteArrayInputStream(bytes);
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public EntityHeaders headers()
    {
      return headers;
    }

    private BufferedEntity(Entity entity) throws IOException
    {
      this.headers = entity.headers();
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Reads the source body to its end before the byte array is taken.
      StreamCopy.drain(entity.body(), bytes);
      this.bytes = bytes.toByteArray();
    }

    private final byte[] bytes;
    private final EntityHeaders headers;
  }

  /**
   * Locale.US fixes English day and month names whatever the default locale is.
   */
  private static final DateFormat RFC_822_FORMAT =
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

}
