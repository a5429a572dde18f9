/*
 * An immutable header set backed by a multimap from lowercased header names to HeaderValue pairs.
 * Every lookup lowercases its argument first, so any spelling of a name finds the same values. The
 * views handed to callers (entries, headerNames, keySet and header) report the spelling stored in
 * the HeaderValue instead of the lowercased key. headerNames is computed once in the constructor,
 * and modify copies the entries into a new EntityHeadersBuilder so that changes can be made there.
 */
package oracle.dbtools.http.entities;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.Transform;

class EntityHeadersImpl implements EntityHeaders {
	EntityHeadersImpl(ImmutableMultiMap<CharSequence, HeaderValue> headers) {
		this.headers = headers;
		ImmutableSet.Builder<String> names = Immutables.sets().<String> builder();
		// Records the lowercased names already seen so that only the first spelling in entry order
		// is kept: entries Accept and then ACCEPT give the single name Accept.
		Set<String> existing = new TreeSet<String>();
		for (final Map.Entry<CharSequence, HeaderValue> header : headers.entries()) {
			String name = header.getValue().name.toString();
			String normalized = header.getKey().toString();
			if (!existing.contains(normalized)) {
				names.add(name);
				existing.add(normalized);
			}
		}
		headerNames = names.build();
	}

	@Override
	public EntityHeader header(CharSequence name) {
		// Returns null when nothing is stored under the lowercased name; otherwise the header
		// takes its name spelling from the first stored match.
		final String normalized = name.toString().toLowerCase();
		if (headers.containsKey(normalized)) {
			final Collection<HeaderValue> matches = headers.values(normalized);
			final EntityHeader h = header(matches);
			return h;
		} else
			return null;
	}

	@Override
	public Set<String> headerNames() {
		return headerNames;
	}

	@Override
	public boolean containsKey(Object key) {
		final String normalized = key.toString().toLowerCase();
		return headers.containsKey(normalized);
	}

	@Override
	public Comparator<? super CharSequence> comparator() {
		return null;
	}

	@Override
	public ImmutableCollection<Map.Entry<CharSequence, String>> entries() {
		final ImmutableList.Builder<Map.Entry<CharSequence, String>> entries = Immutables.lists().<Map.Entry<CharSequence, String>> builder();
		// Each pair is rebuilt with the stored spelling, so callers see Content-Type rather than
		// the lowercased key.
		for (final Map.Entry<CharSequence, HeaderValue> header : headers.entries()) {
			final CharSequence name = header.getValue().name;
			final String value = header.getValue().value;
			entries.add(new AbstractMap.SimpleEntry<CharSequence, String>(name, value));
		}
		return entries.build();
	}

	@Override
	public String get(Object key) {
		final String normalized = key.toString().toLowerCase();
		HeaderValue header = headers.get(normalized);
		if (header == null)
			return null;
		else
			return header.value;
	}

	@Override
	public boolean isEmpty() {
		return headers.isEmpty();
	}

	@Override
	public ImmutableSet<CharSequence> keySet() {
		// Copies headerNames, so the keys are display spellings; Entities.merge passes them to
		// remove, which lowercases them again.
		ImmutableSet.Builder<CharSequence> headers = Immutables.sets().<CharSequence> builder();
		for (CharSequence header : this.headerNames()) {
			headers.add(header);
		}
		return headers.build();
	}

	@Override
	public ImmutableMap<CharSequence, Collection<String>> map() {
		return null;
	}

	@Override
	public Builder modify() {
		// The new builder starts with every entry of this set and holds its own multimap, so
		// changes made through it leave this instance unchanged.
		return new EntityHeadersBuilder().add(this);
	}

	@Override
	public Ordering ordering() {
		return Ordering.INSERTION;
	}

	@Override
	public int size() {
		return headers.size();
	}

	@Override
	public String toString() {
		// Delegates to Entities.toString, which renders the entries through MaskedRenderer.
		return oracle.dbtools.http.entities.Entities.toString(this);
	}

	@Override
	public ImmutableCollection<String> values(Object key) {
		final String normalized = key.toString().toLowerCase();
		final Collection<HeaderValue> matches = headers.values(normalized);
		// Copies the mapped values into an immutable list rather than returning the backing
		// collection.
		return Immutables.lists().builder(Iterables.transform(matches, HEADER_TO_VALUE)).build();
	}

	private EntityHeader header(final Collection<HeaderValue> matches) {
		// The name comes from the first match; the values are mapped from matches through
		// HEADER_TO_VALUE each time values() is called.
		final HeaderValue first = Iterables.first(matches);
		final CharSequence name = first.name;
		return new EntityHeaderBase(name) {
			@Override
			public Iterable<String> values() {
				return Iterables.transform(matches, HEADER_TO_VALUE);
			}
		};
	}

	private final ImmutableMultiMap<CharSequence, HeaderValue> headers;

	private final Set<String> headerNames;
	private static final AsString AS_STRING = new AsString();
	private static final HeaderToValue HEADER_TO_VALUE = new HeaderToValue();

	private static class AsString implements Transform<CharSequence, String> {
		@Override
		public String apply(CharSequence text) {
			return text.toString();
		}
	}

	/**
	 * Keeps only the value of a HeaderValue and drops its stored name.
	 */
	private static final class HeaderToValue implements Transform<HeaderValue, String> {
		@Override
		public String apply(HeaderValue header) {
			return header.value;
		}

	}

	private static final class NameToHeader implements Transform<String, EntityHeader> {
		@Override
		public EntityHeader apply(String name) {
			return headers.header(name);
		}

		private NameToHeader(EntityHeaders headers) {
			this.headers = headers;
		}

		private final EntityHeaders headers;
	}

}
