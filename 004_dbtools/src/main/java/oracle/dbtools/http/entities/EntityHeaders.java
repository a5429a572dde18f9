package oracle.dbtools.http.entities;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A readonly map of HTTP headers.
 */
public interface EntityHeaders
  extends ImmutableMultiMap<CharSequence, String>
{
  /**
   * Returns a mutable builder seeded with these headers.
   */
  @Override
  Builder modify();

  /**
   * Returns the HTTP header for <em>name</em>.
   */
  EntityHeader header(CharSequence name);

  /**
   * Returns the list of HTTP header names for these headers.
   * <p>
   * HTTP header names are case insensitive, so a single HTTP header name may
   * arise from multiple spellings of the same name. The case of the header
   * name for the first time an HTTP header name does appear is returned.
   * 
   * @return the HTTP header names in this header set in a defined but unspecified
   *         order.
   */
  Set<String> headerNames();

  @Override
  String toString();

  /**
   * A builder whose mutators return Builder, so calls can be chained while staying in the headers
   * type.
   */
  interface Builder
    extends ImmutableMultiMap.Builder<CharSequence, String>
  {

    @Override
    Builder add(CharSequence name, String value);

    @Override
    Builder add(KeyedLookup<? extends CharSequence, ? extends String> headers);

    @Override
    Builder add(Map<? extends CharSequence, ? extends String> headers);

    @Override
    Builder add(MultiMap<? extends CharSequence, ? extends String> headers);

    @Override
    EntityHeaders build();

    @Override
    Builder clear();

    @Override
    Builder comparator(Comparator<? super CharSequence> comparator);

    /**
     * Deprecated. The builder shown here always throws UnsupportedOperationException from this
     * method.
     */
    @Override
    @Deprecated
    Builder ordering(Ordering ordering) throws UnsupportedOperationException;

    @Override
    Builder remove(Object name);

    @Override
    Builder remove(Object name, Object value);

    @Override
    Builder set(CharSequence name, String value);
  }
}
