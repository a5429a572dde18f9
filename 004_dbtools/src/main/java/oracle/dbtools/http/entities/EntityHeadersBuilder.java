/*
 * Gathers header values in a mutable multimap keyed by the lowercased header name, while each
 * stored HeaderValue keeps the name as given and the value. The add, contains, containsKey, remove
 * and set methods all lowercase the name in the same way, which is what makes lookups and removals
 * ignore case. The bulk add and header methods pass each value through add(name, value), which
 * drops null values. build wraps the gathered multimap in an EntityHeadersImpl; comparator and
 * ordering cannot be changed and throw UnsupportedOperationException.
 */
package oracle.dbtools.http.entities;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

public class EntityHeadersBuilder
  implements EntityHeaders.Builder
{
  @Override
  public EntityHeaders.Builder add(CharSequence name, String value)
  {
    // Adding Content-Type and then content-type stores both under the key content-type, and each
    // HeaderValue keeps its own spelling.
    final String normalized = name.toString().toLowerCase();
    if (value != null) {
      final HeaderValue header = new HeaderValue(name, value);
      headers.add(normalized, header);
    }
    return this;
  }

  @Override
  public EntityHeaders.Builder add(
                     KeyedLookup<? extends CharSequence, ? extends String> headers)
  {
    for (final Map.Entry<? extends CharSequence, ? extends String> header : headers
      .entrySet()) {
      add(header.getKey(), header.getValue());
    }
    return this;
  }

  @Override
  public EntityHeaders.Builder add(Map<? extends CharSequence, ? extends String> headers)
  {
    for (final Map.Entry<? extends CharSequence, ? extends String> header : headers
      .entrySet()) {
      add(header.getKey(), header.getValue());
    }
    return this;
  }

  @Override
  public EntityHeaders.Builder add(
                     MultiMap<? extends CharSequence, ? extends String> headers)
  {
    for (final Map.Entry<? extends CharSequence, ? extends String> header : headers
      .entries()) {
      add(header.getKey(), header.getValue());
    }
    return this;
  }

  public EntityHeadersBuilder header(
                                     CharSequence name,
                                     CharSequence... values)
  {
    // Null values are skipped here before toString is called on them.
    for (final CharSequence value : values) {
      if (value != null) {
        final String text = value.toString();
        add(name, text);
      }
    }
    return this;
  }

  public <T extends CharSequence> EntityHeadersBuilder header(
                                                                   CharSequence name,
                                                                   Iterable<T> values)
  {
    for (final CharSequence value : values) {
      final String text = value.toString();
      add(name, text);
    }
    return this;
  }

  public EntityHeadersBuilder headers(CharSequence... headerPairs)
  {
    // The index moves twice on each pass, reading the name at i and the value at i+1: ("Accept",
    // "a", "Host", null) adds only Accept: a. An array of odd length throws
    // ArrayIndexOutOfBoundsException when it reads the missing value.
    for (int i = 0; i < headerPairs.length; i++) {
      final CharSequence name = headerPairs[i];
      final CharSequence value = headerPairs[++i];
      if (value != null)
        header(name, value);
    }
    return this;
  }

  public EntityHeadersBuilder headers(EntityHeader... headers)
  {
    // Copies every value of each header under that header's own name spelling.
    for (final EntityHeader header : headers) {
      for (final String value : header.values()) {
        add(header.name(), value);
      }
    }
    return this;
  }

  @Override
  public EntityHeaders.Builder clear()
  {
    headers.clear();
    return this;
  }

  @Override
  public EntityHeaders.Builder comparator(
                            Comparator<? super CharSequence> comparator) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean contains(Object name, Object value)
  {
    final String normalized = name.toString().toLowerCase();
    // The value is wrapped as a HeaderValue, so a match depends on how HeaderValue defines equality.
    if (value == null) {
      return false;
    }
    final HeaderValue header =
      new HeaderValue(name.toString(), value.toString());
    return headers.contains(normalized, header);
  }

  @Override
  public boolean containsKey(Object name)
  {
    // Lowercasing the query matches the key under which add stored the values.
    final String normalized = name.toString().toLowerCase();
    return headers.containsKey(normalized);
  }

  @Override
  public boolean isEmpty()
  {
    return headers.isEmpty();
  }

  @Override
  public EntityHeaders.Builder ordering(
                          Ordering ordering) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Removes all headers with the given names from the message.
   * 
   * @param headerNames
   *          names of headers to remove
   * @return a reference to this
   */
  public EntityHeadersBuilder remove(CharSequence... headerNames)
  {
    for (final CharSequence name : headerNames) {
      remove(name);
    }
    return this;
  }

  @Override
  public EntityHeaders.Builder remove(Object name)
  {
    // All spellings share the lowercased key, so one removal covers every spelling of the name.
    final String normalized = name.toString().toLowerCase();
    headers.remove(normalized);
    return this;
  }

  @Override
  public EntityHeaders.Builder remove(Object name, Object value)
  {
    final String normalized = name.toString().toLowerCase();
    final HeaderValue header =
      new HeaderValue(name.toString(), value.toString());
    headers.remove(normalized, header);
    return this;
  }

  @Override
  public EntityHeaders.Builder set(CharSequence name, String value)
  {
    final String normalized = name.toString().toLowerCase();
    // The key is lowercased, while the HeaderValue records the spelling given in this call.
    final HeaderValue header = new HeaderValue(name.toString(), value);
    headers.set(normalized, header);
    return this;
  }

  @Override
  public int size()
  {
    return headers.size();
  }

  @Override
  public String toString()
  {
    return headers.toString();
  }

  @Override
  public EntityHeaders build()
  {
    // The EntityHeadersImpl constructor works out the display names from the built entries.
    return new EntityHeadersImpl(headers.build());
  }

  EntityHeadersBuilder()
  {
  }

  /**
   * Keyed by lowercased name; the HeaderValue keeps the original spelling that entries and
   * headerNames later expose.
   */
  private final ImmutableMultiMap.Builder<CharSequence, HeaderValue> headers =
    Immutables.multiMaps().<HeaderValue> builder();
}
