/*
 * Copies every header name and each of its values from a servlet request into an EntityHeaders
 * that the constructor builds once. Every EntityHeaders call is then answered by the same method
 * on that copy. Because the copy is taken at construction, it keeps the headers as they were at
 * that moment.
 */
package oracle.dbtools.http.servlet;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * HTTP Request Headers as a sorted, immutable multi-map (header-key, header-value).
 */
class HTTPRequestEntityHeaders implements EntityHeaders {

    /**
     * Assigned once in the constructor and never changed; every method below forwards to it.
     */
    private final EntityHeaders headers;

    HTTPRequestEntityHeaders(HttpServletRequest request) {
        final EntityHeaders.Builder headers = Entities.headers();

        final Enumeration<String> names = request.getHeaderNames();
        // A header sent several times gets one add per value. Repeated headers therefore keep all
        // their values, in the order the request enumerates them.
        while (names.hasMoreElements()) {
            final String name = names.nextElement();

            final Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                final String value = values.nextElement();
                headers.add(name, value);
            }
        }

        this.headers = headers.build();
    }

    @Override public Comparator<? super CharSequence> comparator() {
        return headers.comparator();
    }

    @Override public boolean containsKey(Object key) {
        return headers.containsKey(key);
    }

    @Override public ImmutableCollection<Map.Entry<CharSequence, String>> entries() {
        return headers.entries();
    }

    /**
     * Equality and hash code are those of the copied headers, so comparisons behave as if this
     * wrapper were the delegate.
     */
    @Override public boolean equals(Object obj) {
        return headers.equals(obj);
    }

    @Override public String get(Object key) {
        return headers.get(key);
    }

    @Override public int hashCode() {
        return headers.hashCode();
    }

    @Override public EntityHeader header(CharSequence name) {
        return headers.header(name);
    }

    @Override public Set<String> headerNames() {
        return headers.headerNames();
    }

    @Override public boolean isEmpty() {
        return headers.isEmpty();
    }

    @Override public ImmutableSet<CharSequence> keySet() {
        return headers.keySet();
    }

    @Override public ImmutableMap<CharSequence, Collection<String>> map() {
        return headers.map();
    }

    /**
     * The returned builder comes from the copied headers, not from the original request.
     */
    @Override public EntityHeaders.Builder modify() {
        return headers.modify();
    }

    @Override public Ordering ordering() {
        return headers.ordering();
    }

    @Override public int size() {
        return headers.size();
    }

    @Override public String toString() {
        return headers.toString();
    }

    @Override public ImmutableCollection<String> values(Object key) {
        return headers.values(key);
    }

}
