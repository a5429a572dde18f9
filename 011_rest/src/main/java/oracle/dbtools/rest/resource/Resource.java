package oracle.dbtools.rest.resource;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The root entity of the JSON API.
 *
 *
 * @param <T>
 *            the type of resource (e.g., row, collection, procedure)
 */
public interface Resource<T> {
    /**
     * Fluent interface (i.e. builder pattern) for configuring a Resource.
     */

    public interface Builder {
        /**
         * Each setter returns the builder so calls can be chained; subinterfaces narrow the return
         * type to their own Builder.
         */
        Builder editable(boolean editable);

        Builder parent(String parent);

        Builder hasMetadata(boolean hasMetadata);

        /**
         * Both overloads of ignoreFields and keyFields accept the same names, one as varargs and
         * one as any Iterable.
         */
        Builder ignoreFields(String... fields);

        Builder ignoreFields(Iterable<String> fields);

        Builder includeKeyFields(boolean includeKeyFields);

        Builder keyFields(String... fields);

        Builder keyFields(Iterable<String> fields);

    }

    /**
     * Writes the output to the caller's response.
     *
     * @param request
     *            the HTTP servlet request
     * @param response
     *            the HTTP servlet response
     * @param object
     *            the object to render
     * @throws IOException
     *             if an I/O error occurs
     */
    void generate(HttpServletRequest request, HttpServletResponse response, T object) throws IOException;

}
