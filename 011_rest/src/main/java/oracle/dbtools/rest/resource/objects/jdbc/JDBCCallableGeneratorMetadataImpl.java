/*
 * Builds immutable generator metadata for a callable database object by wrapping a
 * JDBCObjectGeneratorMetadata and adding an argument set and an object call name. Nearly every
 * accessor delegates to the wrapped metadata. The constructor computes an alias map from the
 * arguments once, and getAlias answers from that map for its own arguments and defers to the
 * wrapped metadata for everything else. The nested Builder forwards shared settings to a wrapped
 * metadata builder and keeps the arguments and object call itself. Its build step builds the
 * wrapped metadata first and then this object. ArgumentImpl pairs a generator member with a
 * binding mode, and arguments are equal when their names are equal.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCCallableGeneratorMetadataImpl implements JDBCCallableGeneratorMetadata {
	
	/**
	 * Wrapped metadata that answers every accessor except arguments and objectCall, and is also
	 * the alias fallback in getAlias.
	 */
	private final JDBCObjectGeneratorMetadata metadata;
	/**
	 * Arguments of the callable, as built by the Builder. ArgumentImpl equality uses only the
	 * name, so two arguments with the same name but different binding modes count as the same
	 * element for contains and equals.
	 */
	private final Set<Argument> arguments;
	/**
	 * Name of the call inside the object; null unless the builder's objectCall was set.
	 */
	private final String objectCall;
	
    /**
     * Maps argument names to their aliases; filled once in the constructor and read by getAlias.
     */
    private final Map<String, String> argumentAliasing;
	
	JDBCCallableGeneratorMetadataImpl(final JDBCObjectGeneratorMetadata metadata, final String objectCall, final Set<Argument> arguments) {
		this.metadata = metadata;
		this.arguments = arguments;
		this.objectCall = objectCall;
		
        // Aliases come from the NAME2ALIASING scheme applied to the argument set. Both fields are
        // final, so the map always matches the arguments this instance holds.
        this.argumentAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, arguments);
	}
	
	@Override
    public String alias() {
        return metadata.alias();
    }
	
	@Override
    public String aliasing() {
        return metadata.aliasing();
    }
	
	@Override
    public Iterable<String> allowedOrigins() {
        return metadata.allowedOrigins();
    }
	
	@Override
    public Set<Argument> arguments() {
        return arguments;
    }

    @Override
    public ResourceHandlerContent content() {
        return metadata.content();
    }

    @Override
    public boolean editable() {
        return metadata.editable();
    }
    
    /**
     * Equality uses only the argument set and the wrapped metadata, matching hashCode. Two
     * instances that differ only in objectCall are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JDBCCallableGeneratorMetadataImpl other = (JDBCCallableGeneratorMetadataImpl) obj;
        if (arguments == null) {
            if (other.arguments != null) {
                return false;
            }
        } else if (!arguments.equals(other.arguments)) {
            return false;
        }
        if (metadata == null) {
            if (other.metadata != null) {
                return false;
            }
        } else if (!metadata.equals(other.metadata)) {
            return false;
        }
        return true;
    }

    @Override
    public String etag() {
        return metadata.etag();
    }

    /**
     * An Argument found in this instance's set gets its alias from the argument map, looked up by
     * name. Any other Aliasable, including an Argument not in the set, is resolved by the wrapped
     * metadata. Because ArgumentImpl membership is name-based, any argument with a matching name
     * takes the local alias.
     */
    @Override
    public String getAlias(final Aliasable aliasable) {
        if ( aliasable instanceof Argument) {
            final Argument col = (Argument)aliasable;
            if ( this.arguments.contains(col)) {
                return AliasingGenerator.getAlias(this.argumentAliasing, col.name());
            }
        }
        return this.metadata.getAlias(aliasable);
    }

    /**
     * Uses the same two fields as equals with the usual 31-multiplier scheme, so equal instances
     * hash alike; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
        result = prime * result + ((metadata == null) ? 0 : metadata.hashCode());
        return result;
    }

    @Override
    public boolean hasMetadata() {
        return metadata.hasMetadata();
    }

    @Override
    public Set<String> ignoredFields() {
        return metadata.ignoredFields();
    }

    @Override
    public boolean includeKeyFields() {
        return metadata.includeKeyFields();
    }

    @Override
    public Set<String> keyFields() {
        return metadata.keyFields();
    }

    /**
     * Exposes the arguments as the generic member list, so code that walks members sees the
     * callable's parameters.
     */
    @Override
    public Iterable<? extends Argument> members() {
        return this.arguments();
    }

    /**
     * The Builder constructor sets the object type to PROCEDURE. The wrapped metadata's object
     * type is then set again, so the rebuilt object keeps it.
     */
    @Override
    public Builder modify() {
        // The wrapped metadata's own builder keeps its settings, and the arguments are added to a
        // fresh set builder, so the copy starts with exactly this instance's arguments and call
        // name.
        return new Builder(metadata.modify())
            .objectType(metadata.objectType())
            .objectCall(objectCall)
            .arguments(arguments)
            ;
    }

    @Override
    public String objectCall() {
        return objectCall;
    }

    @Override
    public String objectName() {
        return metadata.objectName();
    }

    @Override
    public JDBCObjectType objectType() {
        return metadata.objectType();
    }

    @Override
    public PaginationMetadata pagination() {
        return metadata.pagination();
    }

    @Override
    public Iterable<ResourceGeneratorParameter> parameters() {
        return metadata.parameters();
    }

    @Override
    public RoutePattern pattern() {
        return metadata.pattern();
    }

    @Override
    public String sourceType() {
        return metadata.sourceType();
    }

    /**
     * objectCall is not printed. Arguments are rendered with this instance as the alias provider,
     * so each shows its resolved alias rather than its raw aliasing string.
     */
    @Override
    public String toString() {
        final StringBuilder builder2 = new StringBuilder();
        builder2.append("JDBCObjectCallGeneratorMetadataImpl [metadata=");
        builder2.append(metadata);
        builder2.append(", arguments=");
        builder2.append(argsToString(arguments.iterator()));
        builder2.append("]");
        return builder2.toString();
    }
    
    @Override
    public boolean uses(final String parameterName) {
        return metadata.uses(parameterName);
    }
    
    /**
     * Produces "[]" for no elements and otherwise "[a, b, c]" with a comma and a space between
     * elements. Each element is formatted by toString(this), so its alias comes from getAlias.
     */
    private String argsToString(final Iterator<Argument> it) {
        if (!it.hasNext()) {
            return "[]";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        // The loop ends only through the return once the iterator is exhausted. The first hasNext
        // check guarantees at least one next call succeeds.
        for (;;) {
            final Argument e = it.next();
            sb.append(e.toString(this));
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }
    
    /**
     * Holds one callable parameter: the member carries name, aliasing and type, and the binding
     * mode records IN/OUT/RETURN usage. Identity is the name alone.
     */
    private static class ArgumentImpl implements Argument {
        
        private final JDBCObjectGeneratorMember member;
        private final BindingMode bindingMode;
        
        ArgumentImpl(final JDBCObjectGeneratorMember member, final BindingMode bindingMode) {
            this.member = member;
            this.bindingMode = bindingMode;
        }

        @Override
        public String aliasing() {
            return member.aliasing();
        }

        @Override
        public BindingMode bindingMode() {
            return bindingMode;
        }

        @Override
        public DataType datatype() {
            return member.datatype();
        }

        @Override
        public ParameterAccess direction() {
            // Direction is derived from the binding mode each time rather than stored.
            return ParameterAccess.value(bindingMode());
        }

        /**
         * Compares by name only, and two null names are equal. For example, an IN argument "P_ID"
         * and an OUT argument "P_ID" are equal and share a hash code.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ArgumentImpl other = (ArgumentImpl) obj;
            if (name() == null) {
                if (other.name() != null) {
                    return false;
                }
            } else if (!name().equals(other.name())) {
                return false;
            }
            return true;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name() == null) ? 0 : name().hashCode());
            return result;
        }

        /**
         * Seeds a builder from the member's own builder plus the current binding mode, so build
         * yields a copy equal to this argument.
         */
        @Override
        public final Argument.Builder modify() {
            return new Builder(member.modify())
                .access(bindingMode);
        }

        @Override
        public String name() {
            return member.name();
        }
        
        /**
         * Shows the raw aliasing setting; toString(AliasProvider) shows the alias resolved by the
         * given provider instead.
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Argument [name=");
            builder.append(name());
            builder.append(", aliasing=");
            builder.append(aliasing());
            builder.append(", type=");
            builder.append(type());
            builder.append("]");
            return builder.toString();
        }

        @Override
        public String toString(final AliasProvider context) {
            final StringBuilder builder = new StringBuilder();
            builder.append("Argument [name=");
            builder.append(name());
            builder.append(", alias=");
            builder.append(context.getAlias(this));
            builder.append(", type=");
            builder.append(type());
            builder.append("]");
            return builder.toString();
        }
        
        @Override
        public Class<?> type() {
            return member.type();
        }
        
        /**
         * Starts from an empty member builder. The binding mode stays null until one of the access
         * methods is called.
         */
        public static Argument.Builder builder() {
            return new Builder(JDBCObjectGeneratorMemberImpl.builder());
        }

        private static class Builder implements Argument.Builder {
            
            private final JDBCObjectGeneratorMember.Builder member;
            /**
             * Passed to ArgumentImpl as is at build time, so it is null when access was never
             * called.
             */
            private BindingMode bindingMode;
            
            private Builder(final JDBCObjectGeneratorMember.Builder member) {
                super();
                this.member = member;
            }

            @Override
            public Builder access(final BindingMode bindingMode) {
                this.bindingMode = bindingMode;
                return this;
            }

            @Override
            public Builder access(final ParameterAccess access) {
                // Converts the parameter access into the equivalent binding mode, so both access
                // overloads store the same representation.
                this.bindingMode = access.asBindingMode();
                return this;
            }

            @Override
            public Builder aliasing(final String aliasing) {
                member.aliasing(aliasing);
                return this;
            }
            
            @Override
            public Argument build() {
                // Builds a new member from the current state on each call, so one builder can
                // produce several arguments.
                return new ArgumentImpl(member.build(), bindingMode);
            }
            
            @Override
            public Builder name(final String name) {
                member.name(name);
                return this;
            }
            
            @Override
            public Builder type(final Class<?> type) {
                member.type(type);
                return this;
            }
            
            @Override
            public Builder type(final DataType datatype) {
                member.type(datatype);
                return this;
            }

        }
        
    }
    
    /**
     * Public entry for creating arguments. JDBCCallableResources uses it to turn each typed
     * signature parameter into an Argument.
     */
    public static Argument.Builder argumentBuilder() {
        return ArgumentImpl.builder();
    }


    /**
     * Wraps a fresh object metadata builder, and the Builder constructor then defaults the object
     * type to PROCEDURE.
     */
    public static JDBCCallableGeneratorMetadata.Builder builder() {
        return new Builder(JDBCObjectGeneratorMetadataImpl.builder());
    }
    
    /**
     * Forwards every shared setting to the wrapped metadata builder. Only the arguments and the
     * object call are stored here, and they are combined with the wrapped result in build.
     */
    private static class Builder implements JDBCCallableGeneratorMetadata.Builder {
        
        private final JDBCObjectGeneratorMetadata.Builder metadata;
        
        private final ImmutableSet.Builder<Argument> arguments;
        private String objectCall;
        
        Builder(final JDBCObjectGeneratorMetadata.Builder metadata) {
            this.metadata = metadata;
            this.arguments = Immutables.sets().<Argument>builder();
            // PROCEDURE is only a default, because a later objectType call overwrites it. modify
            // and JDBCCallableResources both depend on that to keep the real type.
            this.metadata.objectType(JDBCObjectType.PROCEDURE);
            this.objectCall = null;
        }

        @Override
        public Builder add(final Iterable<ResourceGeneratorParameter> parameters) {
            this.metadata.add(parameters);
            return this;
        }

        @Override
        public Builder add(final ResourceGeneratorParameter parameter) {
            this.metadata.add(parameter);
            return this;
        }

        @Override
        public Builder aliasing(final String aliasing) {
            this.metadata.aliasing(aliasing);
            return this;
        }

        @Override
        public Builder allowedOrigins(final String... origins) {
            this.metadata.allowedOrigins(origins);
            return this;
        }

        @Override
        public Builder argument(final Argument argument) {
            this.arguments.add(argument);
            return this;
        }

        /**
         * Adds every argument of the iterable to the same set builder used by argument.
         */
        @Override
        public Builder arguments(final Iterable<Argument> argments) {
            this.arguments.add(argments);
            return this;
        }

        @Override
        public JDBCCallableGeneratorMetadata build() {
            // The wrapped metadata is built first, and the argument set is frozen into an
            // immutable set for the new instance.
            return new JDBCCallableGeneratorMetadataImpl(this.metadata.build(), this.objectCall, this.arguments.build());
        }

        @Override
        public Builder content(final CharSequence content) {
            this.metadata.content(content);
            return this;
        }

        @Override
        public Builder content(final ResourceHandlerContent content) {
            this.metadata.content(content);
            return this;
        }

        @Override
        public Builder editable(final boolean editable) {
            this.metadata.editable(editable);
            return this;
        }

        @Override
        public Builder etag(final String etag) {
            this.metadata.etag(etag);
            return this;
        }

        @Override
        public Builder hasMetadata(final boolean hasMetadata) {
            this.metadata.hasMetadata(hasMetadata);
            return this;
        }

        @Override
        public Builder ignoredFields(final Iterable<String> ignoredFields) {
            this.metadata.ignoredFields(ignoredFields);
            return this;
        }

        @Override
        public Builder includeKeyFields(final boolean includeKeyFields) {
            this.metadata.includeKeyFields(includeKeyFields);
            return this;
        }

        @Override
        public Builder keyFields(final Iterable<String> keyFields) {
            this.metadata.keyFields(keyFields);
            return this;
        }

        @Override
        public Builder objectCall(final String objectCall) {
            this.objectCall = objectCall;
            return this;
        }

        @Override
        public Builder objectName(final String objectName) {
            this.metadata.objectName(objectName);
            return this;
        }

        @Override
        public Builder objectType(final JDBCObjectType objectType) {
            this.metadata.objectType(objectType);
            return this;
        }

        @Override
        public Builder pagination(final int limit, final PaginationStrategy strategy) {
            this.metadata.pagination(limit, strategy);
            return this;
        }

        @Override
        public Builder pagination(final PaginationMetadata pagination) {
            this.metadata.pagination(pagination);
            return this;
        }

        @Override
        public Builder pattern(final RoutePattern pattern) {
            this.metadata.pattern(pattern);
            return this;
        }

        @Override
        public Builder remove(final String parameterName) {
            this.metadata.remove(parameterName);
            return this;
        }

        @Override
        public Builder sourceType(final String sourceType) {
            this.metadata.sourceType(sourceType);
            return this;
        }
        
    }
    
}
