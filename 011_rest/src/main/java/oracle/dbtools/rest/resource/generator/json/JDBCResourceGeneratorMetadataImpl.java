/*
 * Decorates a ResourceGeneratorMetadata with four JDBC settings: whether metadata is included, the
 * ignored field names, the key field names and whether key fields are included. Every other
 * accessor forwards to the wrapped metadata. Instances come from the nested Builder, which
 * forwards general settings to a wrapped ResourceGeneratorMetadata.Builder and keeps the JDBC
 * settings itself until build combines both. modify turns an instance back into a Builder that
 * holds the same values.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCResourceGeneratorMetadataImpl implements JDBCResourceGeneratorMetadata {

	private final boolean hasMetadata;

	private final Set<String> ignoredFields;

	private final boolean includeKeyFields;

	private final Set<String> keyFields;

	/**
	 * The wrapped metadata; every accessor outside the four JDBC settings, including uses,
	 * delegates to it.
	 */
	private final ResourceGeneratorMetadata metadata;

	private JDBCResourceGeneratorMetadataImpl(ResourceGeneratorMetadata metadata, boolean hasMetadata, boolean includeKeyFields, Set<String> ignoredFields, Set<String> keyFields) {

		this.metadata = metadata;

		this.hasMetadata = hasMetadata;

		this.includeKeyFields = includeKeyFields;

		this.ignoredFields = ignoredFields;

		this.keyFields = keyFields;

	}

	@Override
	public Iterable<String> allowedOrigins() {

		return metadata.allowedOrigins();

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
	 * Compares all five fields, including the wrapped metadata, so two instances are equal only
	 * when their general settings match as well. The null checks on the fields mirror those in
	 * hashCode.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		JDBCResourceGeneratorMetadataImpl other = (JDBCResourceGeneratorMetadataImpl) obj;

		if (hasMetadata != other.hasMetadata) {

			return false;

		}

		if (ignoredFields == null) {

			if (other.ignoredFields != null) {

				return false;

			}

		} else if (!ignoredFields.equals(other.ignoredFields)) {

			return false;

		}

		if (includeKeyFields != other.includeKeyFields) {

			return false;

		}

		if (keyFields == null) {

			if (other.keyFields != null) {

				return false;

			}

		} else if (!keyFields.equals(other.keyFields)) {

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

	@Override
	public String getAlias(Aliasable component) {

		return metadata.getAlias(component);

	}

	/**
	 * Combines the same five fields as equals with the multiplier 31, hashing booleans as 1231 or
	 * 1237 as Boolean.hashCode does. For example, with hasMetadata true the first step gives 31 *
	 * 1 + 1231 = 1262.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;

		int result = 1;

		result = prime * result + (hasMetadata ? 1231 : 1237);

		result = prime * result + (ignoredFields == null ? 0 : ignoredFields.hashCode());

		result = prime * result + (includeKeyFields ? 1231 : 1237);

		result = prime * result + (keyFields == null ? 0 : keyFields.hashCode());

		result = prime * result + (metadata == null ? 0 : metadata.hashCode());

		return result;

	}

	@Override
	public boolean hasMetadata() {

		return hasMetadata;

	}

	@Override
	public Set<String> ignoredFields() {

		return ignoredFields;

	}

	@Override
	public boolean includeKeyFields() {

		return includeKeyFields;

	}

	@Override
	public Set<String> keyFields() {

		return keyFields;

	}

	/**
	 * Starts a Builder from the wrapped metadata's own modify and copies the JDBC fields into it.
	 * A later build therefore yields a new instance carrying these values plus any changes made
	 * through the builder.
	 */
	@Override
	public JDBCResourceGeneratorMetadataImpl.Builder modify() {

		return new Builder(metadata.modify()).hasMetadata(hasMetadata).ignoredFields(ignoredFields).includeKeyFields(includeKeyFields).keyFields(keyFields);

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

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		builder.append("JDBCResourceGeneratorMetadataImpl [metadata=");

		builder.append(metadata);

		builder.append(", hasMetadata=");

		builder.append(hasMetadata);

		builder.append(", ignoredFields=");

		builder.append(ignoredFields);

		builder.append(", includeKeyFields=");

		builder.append(includeKeyFields);

		builder.append(", keyFields=");

		builder.append(keyFields);

		builder.append("]");

		return builder.toString();

	}

	@Override
	public boolean uses(String parameterName) {

		return metadata.uses(parameterName);

	}

	/**
	 * Entry point for a fresh builder, whose general part starts from
	 * ResourceGeneratorMetadataImpl.builder.
	 */
	public static Builder builder() {

		return new Builder(ResourceGeneratorMetadataImpl.builder());

	}

	/**
	 * Two-part builder: general settings go straight into the wrapped builder, while the JDBC
	 * settings are held here. Every setter returns this for chaining.
	 */
	private static class Builder implements JDBCResourceGeneratorMetadata.Builder {

		private boolean hasMetadata;

		/**
		 * Name sets are collected across calls and only turned into sets in build.
		 */
		private final ImmutableSet.Builder<String> ignoredFields;

		private boolean includeKeyFields;

		private final ImmutableSet.Builder<String> keyFields;

		private final ResourceGeneratorMetadata.Builder metadata;

		Builder(ResourceGeneratorMetadata.Builder metadata) {

			this.metadata = metadata;

			this.ignoredFields = Immutables.sets().builder();

			this.keyFields = Immutables.sets().builder();

		}

		@Override
		public Builder add(Iterable<ResourceGeneratorParameter> parameters) {

			metadata.add(parameters);

			return this;

		}

		@Override
		public Builder add(ResourceGeneratorParameter parameter) {

			metadata.add(parameter);

			return this;

		}

		@Override
		public Builder allowedOrigins(String... origins) {

			metadata.allowedOrigins(origins);

			return this;

		}

		/**
		 * Builds the wrapped metadata and both name sets at this point, so the result reflects
		 * every call made before build. hasMetadata and includeKeyFields stay false when their
		 * setters were never called.
		 */
		@Override
		public JDBCResourceGeneratorMetadata build() {

			return new JDBCResourceGeneratorMetadataImpl(metadata.build(), hasMetadata, includeKeyFields, ignoredFields.build(), keyFields.build());

		}

		@Override
		public Builder content(CharSequence content) {

			metadata.content(content);

			return this;

		}

		@Override
		public Builder content(ResourceHandlerContent content) {

			metadata.content(content);

			return this;

		}

		@Override
		public Builder editable(boolean editable) {

			metadata.editable(editable);

			return this;

		}

		@Override
		public Builder etag(String etag) {

			metadata.etag(etag);

			return this;

		}

		@Override
		public Builder hasMetadata(boolean hasMetadata) {

			this.hasMetadata = hasMetadata;

			return this;

		}

		/**
		 * Adds the given names to those already collected instead of replacing them. Calling it
		 * with ["a"] and then with ["b"] leaves both names.
		 */
		@Override
		public Builder ignoredFields(Iterable<String> ignoredFields) {

			this.ignoredFields.add(ignoredFields);

			return this;

		}

		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {

			this.includeKeyFields = includeKeyFields;

			return this;

		}

		@Override
		public Builder keyFields(Iterable<String> keyFields) {

			this.keyFields.add(keyFields);

			return this;

		}

		@Override
		public Builder pagination(int limit, PaginationStrategy strategy) {

			metadata.pagination(limit, strategy);

			return this;

		}

		@Override
		public Builder pagination(PaginationMetadata pagination) {

			metadata.pagination(pagination);

			return this;

		}

		@Override
		public Builder pattern(RoutePattern pattern) {

			metadata.pattern(pattern);

			return this;

		}

		@Override
		public Builder remove(String parameterName) {

			metadata.remove(parameterName);

			return this;

		}

		@Override
		public Builder sourceType(String sourceType) {

			metadata.sourceType(sourceType);

			return this;

		}

	}

}
