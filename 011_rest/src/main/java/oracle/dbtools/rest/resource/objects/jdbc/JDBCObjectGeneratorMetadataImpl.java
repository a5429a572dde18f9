/*
 * Holds the generator settings for one database object: its name, its type, an optional aliasing,
 * and a wrapped JDBCResourceGeneratorMetadata that answers every other getter. The nested Builder
 * keeps the three object-level fields itself and forwards every other setter to a wrapped
 * resource-metadata builder, so build() assembles both layers in one step. modify() does the
 * reverse: it starts from the wrapped metadata's own modify() and copies the three object fields
 * back, so a build/modify round trip keeps all state. equals, hashCode and toString all cover the
 * same four fields.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Set;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCObjectGeneratorMetadataImpl implements JDBCObjectGeneratorMetadata {

	/**
	 * Fluent builder in which every setter returns this so calls can be chained; only objectName,
	 * objectType and aliasing live here, and everything else is written straight into the wrapped
	 * builder.
	 */
	private static class Builder implements JDBCObjectGeneratorMetadata.Builder {

		private String aliasing;
		private final JDBCResourceGeneratorMetadata.Builder metadata;
		private String objectName;
		/**
		 * Defaults to TABLE, so a build() with no objectType call yields TABLE metadata.
		 */
		private JDBCObjectType objectType = JDBCObjectType.TABLE;
		
		/**
		 * The wrapped builder is changed in place by the forwarding setters, so any other holder
		 * of the same builder instance sees those changes too.
		 */
		Builder(JDBCResourceGeneratorMetadata.Builder metadata) {
			this.metadata = metadata;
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
		public Builder aliasing(String aliasing) {
			this.aliasing = aliasing;
			return this;
		}
		
		@Override
		public Builder allowedOrigins(String... origins) {
			metadata.allowedOrigins(origins);
			return this;
		}

		@Override
		public JDBCObjectGeneratorMetadata build() {
			// Takes the object fields as they stand now and builds the wrapped metadata on each
			// call, so the builder can be changed and built again.
			return new JDBCObjectGeneratorMetadataImpl(this.objectName, this.objectType, this.aliasing, this.metadata.build());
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
			metadata.hasMetadata(hasMetadata);
			return this;
		}
		
		@Override
		public Builder ignoredFields(Iterable<String> ignoredFields) {
			metadata.ignoredFields(ignoredFields);
			return this;
		}
		
		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {
			metadata.includeKeyFields(includeKeyFields);
			return this;
		}
		
		@Override
		public Builder keyFields(Iterable<String> keyFields) {
			metadata.keyFields(keyFields);
			return this;
		}
		
		@Override
		public Builder objectName(String objectName) {
			this.objectName = objectName;
			return this;
		}
		
		@Override
		public Builder objectType(JDBCObjectType objectType) {
			this.objectType = objectType;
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

	private final String aliasing;
	
	private final JDBCResourceGeneratorMetadata metadata;
	
	private final String objectName;
	
	private final JDBCObjectType objectType;
	
	/**
	 * No null checks are made here; null fields are accepted, and equals, hashCode and alias()
	 * handle them.
	 */
	JDBCObjectGeneratorMetadataImpl(String objectName, JDBCObjectType objectType, String aliasing, JDBCResourceGeneratorMetadata metadata) {
		this.objectName = objectName;
		this.objectType = objectType;
		this.aliasing = aliasing;
		this.metadata = metadata;
	}
	
	@Override
	public String alias() {
		// Falls back to the object name when no aliasing was set: with objectName "EMP" and
		// aliasing null the result is "EMP", and with aliasing "emp" it is "emp". An empty
		// aliasing is not null, so it is returned as is.
		return aliasing != null ? aliasing : objectName;
	}

	@Override
	public String aliasing() {
		return aliasing;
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
	 * Compares all four fields with null-safe checks; the getClass test means an instance of any
	 * subclass never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		JDBCObjectGeneratorMetadataImpl other = (JDBCObjectGeneratorMetadataImpl)obj;
		if(aliasing == null){
			if(other.aliasing != null) return false;
		} else if(!aliasing.equals(other.aliasing)) return false;
		if(metadata == null){
			if(other.metadata != null) return false;
		} else if(!metadata.equals(other.metadata)) return false;
		if(objectName == null){
			if(other.objectName != null) return false;
		} else if(!objectName.equals(other.objectName)) return false;
		if(objectType == null){
			if(other.objectType != null) return false;
		} else if(!objectType.equals(other.objectType)) return false;
		return true;
	}
	
	@Override
	public String etag() {
		return metadata.etag();
	}
	
	/**
	 * Resolution is left wholly to the wrapped metadata; objectName and aliasing play no part
	 * here.
	 */
	@Override
	public String getAlias(Aliasable component) {
		return metadata.getAlias(component);
	}
	
	/**
	 * Uses the same four fields as equals, so equal instances get equal hashes; field order
	 * differs from equals, but that does not affect the contract.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (objectType == null ? 0 : objectType.hashCode());
		result = prime * result + (objectName == null ? 0 : objectName.hashCode());
		result = prime * result + (aliasing == null ? 0 : aliasing.hashCode());
		result = prime * result + (metadata == null ? 0 : metadata.hashCode());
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
	
	@Override
	public Iterable<? extends JDBCObjectGeneratorMember> members() {
		// A plain object has no members, so this is always empty; the tabular metadata in this
		// package returns its columns instead.
		return Immutables.sets().empty();
	}
	
	/**
	 * The wrapped builder comes from metadata.modify(), and the object fields are set again
	 * afterwards, so building straight away gives back an equal instance.
	 */
	@Override
	public JDBCObjectGeneratorMetadataImpl.Builder modify() {
		return new JDBCObjectGeneratorMetadataImpl.Builder(metadata.modify())
			.objectName(objectName)
			.objectType(objectType)
			.aliasing(aliasing);
	}
	
	@Override
	public String objectName() {
		return objectName;
	}
	
	@Override
	public JDBCObjectType objectType() {
		return objectType;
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
		builder.append("JDBCObjectGeneratorMetadataImpl [metadata=");
		builder.append(metadata);
		builder.append(", objectType=");
		builder.append(objectType);
		builder.append(", objectName=");
		builder.append(objectName);
		builder.append(", aliasing=");
		builder.append(aliasing);
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public boolean uses(String parameterName) {
		return metadata.uses(parameterName);
	}

	/**
	 * Entry point for new instances: pairs a fresh builder with a fresh resource-metadata builder,
	 * and objectType starts as TABLE.
	 */
	public static JDBCObjectGeneratorMetadata.Builder builder() {
		return new Builder(JDBCResourceGeneratorMetadataImpl.builder());
	}
}
