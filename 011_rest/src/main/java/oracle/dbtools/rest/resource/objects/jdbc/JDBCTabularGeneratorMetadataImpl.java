/*
 * Adds a set of columns to the generator metadata of a table or view, wrapping a
 * JDBCObjectGeneratorMetadata that answers all object-level getters. The constructor derives three
 * values once: the key columns whose names appear in keyFields, the remaining non-key columns, and
 * an alias map generated from the column names. Because these are fixed when the object is built,
 * changing keys or columns means going through modify() and build(). The Builder forwards object
 * settings to a JDBCObjectGeneratorMetadata.Builder and gathers columns in an immutable set
 * builder. ColumnImpl wraps a JDBCObjectGeneratorMember and is identified by name alone, which
 * getAlias relies on when it matches columns.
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
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

public class JDBCTabularGeneratorMetadataImpl implements JDBCTabularGeneratorMetadata {

	private static class Builder implements JDBCTabularGeneratorMetadata.Builder {
		
		/**
		 * Which of two same-named columns is kept depends on this set builder, since ColumnImpl
		 * equality compares names only.
		 */
		private final ImmutableSet.Builder<Column> columns;
		
		private final JDBCObjectGeneratorMetadata.Builder metadata;
		
		Builder(JDBCObjectGeneratorMetadata.Builder metadata) {
			this.metadata = metadata;
			this.columns = Immutables.sets().builder();
			// The object type is forced to TABLE here; a later objectType() call overrides it,
			// which is why modify() applies the original type after construction.
			this.metadata.objectType(JDBCObjectType.TABLE);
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
		public Builder aliasing(String alias) {
			metadata.aliasing(alias);
			return this;
		}

		@Override
		public Builder allowedOrigins(String... origins) {
			metadata.allowedOrigins(origins);
			return this;
		}
		
		@Override
		public JDBCTabularGeneratorMetadata build() {
			// The inner metadata is built first because the constructor reads its keyFields to
			// split the columns into key and non-key sets.
			return new JDBCTabularGeneratorMetadataImpl(metadata.build(), columns.build());
		}

		@Override
		public Builder column(Column column) {
			this.columns.add(column);
			return this;
		}
		
		@Deprecated
		@Override
		public JDBCTabularGeneratorMetadataImpl.Builder column(String column, Class<?> type) {
			// Builds a column from only a name and a Java type; no aliasing is set on it.
			return column(ColumnImpl.builder().name(column).type(type).build());
		}
		
		@Override
		public JDBCTabularGeneratorMetadataImpl.Builder columns(Iterable<Column> columns) {
			this.columns.add(columns);
			return this;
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
			metadata.objectName(objectName);
			return this;
		}
	
		@Override
		public Builder objectType(JDBCObjectType objectType) {
			metadata.objectType(objectType);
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
	
	/**
	 * A column that forwards name, type, datatype and aliasing to a wrapped member; equality and
	 * hashing use the name alone.
	 */
	private static class ColumnImpl implements Column {
		
		private static class Builder implements Column.Builder {
			
			/**
			 * Every setter here writes into this member builder, and build() wraps the member it
			 * produces.
			 */
			private final JDBCObjectGeneratorMember.Builder member;

			private Builder(JDBCObjectGeneratorMember.Builder member) {
				this.member = member;
			}
			
			@Override
			public ColumnImpl.Builder aliasing(String aliasing) {
				member.aliasing(aliasing);
				return this;
			}
			
			@Override
			public Column build() {
				return new ColumnImpl(member.build());
			}
			
			@Override
			public ColumnImpl.Builder name(String name) {
				member.name(name);
				return this;
			}
			
			@Override
			public ColumnImpl.Builder type(Class<?> type) {
				member.type(type);
				return this;
			}
			
			@Override
			public ColumnImpl.Builder type(DataType type) {
				member.type(type);
				return this;
			}
		}

		private final JDBCObjectGeneratorMember member;
		
		ColumnImpl(JDBCObjectGeneratorMember member) {
			this.member = member;
		}
		
		@Override
		public String aliasing() {
			return member.aliasing();
		}
		
		@Override
		public DataType datatype() {
			return member.datatype();
		}
		
		/**
		 * Only the name is compared, so two columns named "ID" with different types or aliasings
		 * are equal; getAlias depends on this through columns.contains.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj == null) return false;
			if(getClass() != obj.getClass()) return false;
			ColumnImpl other = (ColumnImpl)obj;
			if(this.name() == null){
				if(other.name() != null) return false;
			} else if(!this.name().equals(other.name())) return false;
			return true;
		}
		
		/**
		 * Hashes the name alone, matching equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (this.name() == null ? 0 : this.name().hashCode());
			return result;
		}
		
		@Override
		public final JDBCTabularGeneratorMetadata.Column.Builder modify() {
			// The returned builder is seeded from the member's own modify(), so building it
			// unchanged yields an equal column.
			return new Builder(member.modify());
		}
		
		@Override
		public String name() {
			return member.name();
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Column [name=");
			builder.append(name());
			builder.append(", alias=");
			builder.append(aliasing());
			builder.append(", type=");
			builder.append(type());
			builder.append("]");
			return builder.toString();
		}
		
		/**
		 * Reports the alias chosen by the given provider instead of the column's own aliasing;
		 * colsToString passes the enclosing metadata, so the generated column alias is printed.
		 */
		@Override
		public String toString(AliasProvider context) {
			StringBuilder builder = new StringBuilder();
			builder.append("Column [name=");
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
		
		public static JDBCTabularGeneratorMetadata.Column.Builder builder() {
			return new Builder(JDBCObjectGeneratorMemberImpl.builder());
		}
	}
	
	/**
	 * Aliases generated from all column names at construction; getAlias looks entries up by column
	 * name.
	 */
	private final Map<String, String> columnAliasing;
	
	private final Set<Column> columns;

	/**
	 * Derived in the constructor from columns and the keyFields of the wrapped metadata, never set
	 * anywhere else.
	 */
	private final transient Set<Column> keyColumns;
	
	private final JDBCObjectGeneratorMetadata metadata;
	
	private final transient Set<Column> nonKeyColumns;

	JDBCTabularGeneratorMetadataImpl(JDBCObjectGeneratorMetadata metadata, Set<Column> columns){
		this.metadata = metadata;
		this.columns = columns;
		
		ImmutableSet.Builder<Column> keyColumns = Immutables.sets().builder();
		// For each key field every column is scanned, so matching is exact and case-sensitive
		// through String.equals, and a key with no matching column is skipped. Example: keyFields
		// {"ID","X"} with columns ID and NAME gives keyColumns {ID} and nonKeyColumns {NAME}.
		for(String key : metadata.keyFields()) {
			for(Column column : columns) {
				if(key.equals(column.name())) {
					keyColumns.add(column);
				}
			}
		}
		this.keyColumns = keyColumns.build();
		
		// Non-key columns are all columns minus the key columns just found, so together the two
		// sets cover every column.
		this.nonKeyColumns = Immutables
				.sets()
				.builder(columns)
				.remove(this.keyColumns)
				.build();
		
		// The alias map covers every column, key and non-key alike.
		this.columnAliasing = AliasingGenerator
				.ALIASINGGENERATOR
				.generateAliasings(AliasingGenerator.NAME2ALIASING, columns);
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
	public Map<String, String> columnAliasing() {
		return columnAliasing;
	}

	@Override
	public Set<Column> columns() {
		return columns;
	}

	@Override
	public ResourceHandlerContent content() {
		return metadata.content();
	}
	
	@Override
	public boolean editable() {
		// Only a VIEW with no key columns is refused. A view whose keyFields name no existing
		// column also has empty keyColumns, so it is not editable either; a TABLE keeps the
		// wrapped flag.
		return 
			// if this is a view and there are no PKs, this resource cannot be editable
			(JDBCObjectType.VIEW == metadata.objectType() && keyColumns.isEmpty()) ? 
					false : metadata.editable();
	}
	
	/**
	 * columnAliasing is left out because it is derived from columns, which are compared; the key
	 * and non-key sets follow from columns plus metadata as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		JDBCTabularGeneratorMetadataImpl other = (JDBCTabularGeneratorMetadataImpl)obj;
		if(columns == null){
			if(other.columns != null) return false;
		} else if(!columns.equals(other.columns)) return false;
		if(keyColumns == null){
			if(other.keyColumns != null) return false;
		} else if(!keyColumns.equals(other.keyColumns)) return false;
		if(metadata == null){
			if(other.metadata != null) return false;
		} else if(!metadata.equals(other.metadata)) return false;
		if(nonKeyColumns == null){
			if(other.nonKeyColumns != null) return false;
		} else if(!nonKeyColumns.equals(other.nonKeyColumns)) return false;
		return true;
	}

	@Override
	public String etag() {
		return metadata.etag();
	}
	
	/**
	 * Any Column with the same name as a member passes contains, because of name-only equality,
	 * and gets the generated alias; every other aliasable falls through to the wrapped metadata.
	 */
	@Override
	public String getAlias(Aliasable aliasable) {
		
		// columns of this resource take their alias from the generated column aliasing
		if(aliasable instanceof Column) {
			Column col = (Column)aliasable;
			if(columns.contains(col)) {
				return AliasingGenerator.getAlias(columnAliasing, col.name());
			}
		}
		
		return metadata.getAlias(aliasable);
	}

	@Override
	public int hashCode() {
		
		final int prime = 31;
		int result = 1;
		
		result = prime * result + (columns == null ? 0 : columns.hashCode());
		result = prime * result + (keyColumns == null ? 0 : keyColumns.hashCode());
		result = prime * result + (metadata == null ? 0 : metadata.hashCode());
		result = prime * result + (nonKeyColumns == null ? 0 : nonKeyColumns.hashCode());
		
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
	public Set<Column> keyColumns() {
		return keyColumns;
	}
	
	@Override
	public Set<String> keyFields() {
		return metadata.keyFields();
	}
	
	@Override
	public Iterable<? extends Column> members() {
		return columns();
	}
	
	@Override
	public JDBCTabularGeneratorMetadataImpl.Builder modify() {
		// metadata.modify() already carries the object type, but the Builder constructor resets it
		// to TABLE, so objectType is applied again afterwards to keep a VIEW a VIEW; the columns
		// are re-added as well.
		return new JDBCTabularGeneratorMetadataImpl.Builder(metadata.modify())
			.columns(columns)
			.objectType(metadata.objectType());
	}
	
	@Override
	public Set<Column> nonKeyColumns() {
		return nonKeyColumns;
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

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("JDBCTableObjectGeneratorMetadataImpl [metadata=");
		builder.append(metadata);
		builder.append(", columns=");
		builder.append(colsToString(columns.iterator()));
		builder.append("]");
		return builder.toString();
	}

	@Override
	public boolean uses(String parameterName) {
		return metadata.uses(parameterName);
	}
	
	/**
	 * Formats like a standard collection string, "[a, b]", with "[]" when empty, but prints each
	 * column through toString(this) so that its generated alias is shown.
	 */
	private String colsToString(Iterator<Column> it) {
        if (! it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            Column e = it.next();
            sb.append(e.toString(this));
            if (! it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

	/**
	 * The wrapped object builder starts with TABLE, which the Builder constructor also sets.
	 */
	public static JDBCTabularGeneratorMetadata.Builder builder() {
		return new Builder(JDBCObjectGeneratorMetadataImpl.builder());
	}
	
	/**
	 * Gives callers a way to build Column instances, since ColumnImpl itself is private.
	 */
	public static Column.Builder columnBuilder() {
		return ColumnImpl.builder();
	}
}
