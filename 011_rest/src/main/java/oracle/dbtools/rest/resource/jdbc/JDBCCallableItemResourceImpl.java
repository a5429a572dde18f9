/*
 * Writes the output parameters of an executed callable statement as one JSON item. generate takes
 * the parameter map from the ParameterResult, opens the response writer, and hands both to a
 * JSONItemWriter along with an empty link set and the configured item filter. Instances are made
 * only through the nested Builder, which collects flags and field sets and passes them to the
 * JDBCResourceImpl superclass. modify copies an existing resource's settings into a fresh builder,
 * so a changed copy can be built.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * A single item resource obtained from a JDBC {@link java.sql.CallableStatement}.
 */
class JDBCCallableItemResourceImpl 
    extends JDBCResourceImpl 
    implements JDBCCallableItemResource, ImmutableBean {
    
    /**
     * Private so the Builder is the only way in; deps is kept here while every other setting goes
     * to the superclass.
     */
    private JDBCCallableItemResourceImpl(Dependencies deps,
                                         boolean editable,
                                         boolean hasMetadata,
                                         boolean includeKeyFields,
                                         Set<String> ignoreFields,
                                         Set<String> keyFields,
                                         ItemFilter itemFilter,
                                         boolean includeLinks,
                                         String parent) {
        super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, itemFilter, includeLinks, parent);
        this.deps = deps;
    }
    
    @Override
    public void generate(HttpServletRequest request,
                         HttpServletResponse response,
                         ParameterResult cs) 
    throws IOException {
        try {
            // A missing result is reported as NotFoundException before anything touches the
            // response, so no content type or body is written.
            if ( cs == null ) {
                throw new NotFoundException();
            }
            UriRequest uri = UriRequest.uriRequest(request);
            ItemFilter itemFilter = itemFilter();
            // Nothing is added to this builder, so the item is written with an empty link set.
            HyperlinkSet.Builder links = Hyperlinks.setBuilder();
            // The content type is set before getWriter is called, since the servlet writer takes
            // its character encoding from the content type at that moment.
            response.setContentType(ContentTypes.JSON.mediaType());
            Appendable out = response.getWriter();
            JSONWriter json = deps.json.jsonWriter(out);
            JSONItemWriter writer = new JSONItemWriter(deps, uri, json);
            // Reading parameters can raise SQLException, which is passed to
            // ResourceGeneratorErrors below, and the value its handle method returns is thrown.
            Map<String, Object> item = cs.parameters();
            writer.writeItem(item, links.build(), itemFilter);
        }
        catch (SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
    
    @Override
    public JDBCCallableItemResourceImpl.Builder modify() {
        // Seeds a new builder from this resource with the same deps, so calls made on that builder
        // leave this instance unchanged.
        return builder(deps, this);
    }
    
    /**
     * Returns a new builder.
     * @param deps common builder dependencies
     * @return a new builder
     */
    static JDBCCallableItemResourceImpl.Builder builder(Dependencies deps) {
        return new JDBCCallableItemResourceImpl.Builder(deps);
    }
    
    /**
     * Returns a new builder initialised with the configuration of
     * the given existing resource.
     * @param deps common builder dependencies
     * @param existing the existing resource
     * @return a new and initialised builder
     */
    static JDBCCallableItemResourceImpl.Builder builder(Dependencies deps, JDBCCallableItemResource existing) {
        return new JDBCCallableItemResourceImpl.Builder(deps, existing);
    }
    

    /**
     * Each setter changes one field and returns this so calls chain; the boolean flags start true,
     * while itemFilter and parent start null until set.
     */
    static class Builder implements JDBCCallableItemResource.Builder {
        
        Builder(Dependencies deps) {
            this.deps = deps;
        }
        
        /**
         * Copies editable, hasMetadata, ignoreFields, includeKeyFields, keyFields, the item filter
         * and the parent. The cast assumes the existing resource extends
         * JDBCResourceImpl, otherwise it throws ClassCastException.
         */
        Builder(Dependencies deps, JDBCCallableItemResource existing) {
            this(deps);
            JDBCResourceImpl impl = (JDBCResourceImpl) existing;
            this.editable = impl.editable();
            this.hasMetadata = impl.hasMetadata();
            // add merges into what the set builder already holds; the builder is fresh here, so
            // the result matches the existing resource's ignore fields.
            this.ignoreFields.add(impl.ignoreFields());
            this.includeKeyFields = impl.includeKeyFields();
            this.keyFields.add(impl.keyFields());
            this.itemFilter = impl.itemFilter();
            this.parent = impl.parent;
        }

        /**
         * includeLinks is passed as the literal true, so links are enabled on every resource built
         * here.
         */
        @Override
        public JDBCCallableItemResource build() {
            return new JDBCCallableItemResourceImpl(deps,
                                                    editable, 
                                                    hasMetadata,
                                                    includeKeyFields,
                                                    ignoreFields.build(),
                                                    keyFields.build(),
                                                    itemFilter,
                                                    true, 
                                                    parent);
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder hasMetadata(boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder ignoreFields(Iterable<String> fields) {
            // Fields accumulate across calls rather than replacing earlier ones; for example
            // ignoreFields("a") then ignoreFields("b") gives both.
            this.ignoreFields.add(fields);
            return this;
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder ignoreFields(String... fields) {
            // Wraps the array as an Iterable and defers to the Iterable overload, so both forms
            // share the same accumulating behaviour.
            return ignoreFields(Iterables.iterable(fields));
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder includeKeyFields(boolean includeKeyFields) {
            this.includeKeyFields = includeKeyFields;
            return this;
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder itemFilter(ItemFilter itemFilter) {
            this.itemFilter = itemFilter;
            return this;
        }

        @Override
        public JDBCCallableItemResourceImpl.Builder keyFields(Iterable<String> fields) {
            // Accumulates like ignoreFields: repeated calls add to the key set instead of
            // replacing it.
            keyFields.add(fields);
            return this;
        }

        @Override
        public Builder keyFields(String... fields) {
            return keyFields(Iterables.iterable(fields));
        }

        @Override
        public Builder parent(String path) {
            this.parent = path;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // The text is fixed and carries none of the builder's settings.
            builder.append("JDBCItemCallResourceImpl [");
            builder.append("]");
            return builder.toString();
        }

        final private Dependencies deps;
        
        private boolean editable = true;
        private boolean hasMetadata = true;
        private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
        private boolean includeKeyFields = true;
        private final boolean includeLinks = true;
        private ItemFilter itemFilter;
        private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
        private String parent;
    }
        
    /**
     * Marked transient, so it is left out when the resource is written with Java serialization.
     */
    private final transient Dependencies deps;
}
