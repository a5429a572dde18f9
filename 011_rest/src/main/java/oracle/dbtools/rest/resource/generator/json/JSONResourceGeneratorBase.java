/*
 * Shared request handling for JSON resource generators that serve either a collection or a single
 * item, chosen by the ResourceType passed to the constructor. When the handler content is XML,
 * service first replaces the metadata with metadata derived from the script. It then binds and
 * runs the query and passes the result set to a JDBCCollectionResource or JDBCItemResource built
 * from that metadata. collectionResource and itemResource copy the JDBC settings only when the
 * metadata implements JDBCResourceGeneratorMetadata, and subclasses may override both.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

public abstract class JSONResourceGeneratorBase implements ResourceGenerator {

	private final JDBCResources jdbc;

	private final Pagination pagination;

	private final JDBCCollectionResources resources;

	private final ResourceType resourceType;

	private final SQLDependencies sqlDeps;
	
	protected JSONResourceGeneratorBase(JDBCResources jdbc, JDBCCollectionResources resources, Pagination pagination, ResourceType resourceType, SQLDependencies sqlDeps) {

		this.jdbc = jdbc;

		this.resources = resources;

		this.pagination = pagination;

		this.resourceType = resourceType;

		this.sqlDeps = sqlDeps;

	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		BindableQuery stmt = null;

		ResultSet rs = null;
		
		// The XML conversion runs before the try, so its failures bypass the SQLException
		// translation. No statement is open yet, so nothing needs closing.
		ResourceGeneratorMetadata specificMetadata = metadata;
		if(specificMetadata.content().contentKind()==ResourceHandlerContent.ContentKind.XML) {
			specificMetadata = XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, this.sqlDeps, request);
		}

		try {

			// Binds using the possibly converted metadata, so XML-derived settings apply to the
			// query.
			stmt = jdbc.query(specificMetadata, request);


			
			// Only COLLECTION starts pagination; ITEM runs the query without a pagination state.
			// In both cases the statement is bound before the branch.
			switch (resourceType) {

			case COLLECTION:

				PaginationState state = pagination.startPagination(request, specificMetadata.pagination());

				rs = stmt.executeQuery();

				collectionResource(specificMetadata).generate(request, response, rs, state);

				break;

			case ITEM:

				rs = stmt.executeQuery();

				itemResource(specificMetadata).generate(request, response, rs);

				break;

			}

		} catch (SQLException e) {

			throw ResourceGeneratorErrors.getInstance().handle(e);

		} finally {

			Closeables.close(rs, stmt);

		}

	}

	/**
	 * The page size is the limit from the metadata's pagination. For metadata that is not a
	 * JDBCResourceGeneratorMetadata, hasMetadata, the ignored fields and the key fields keep the
	 * builder's defaults.
	 */
	protected JDBCCollectionResource collectionResource(ResourceGeneratorMetadata metadata) {

		JDBCCollectionResource.Builder collection = resources.collection();

		collection.editable(metadata.editable()).pageSize(metadata.pagination().limit());

		if (metadata instanceof JDBCResourceGeneratorMetadata) {

			JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;

			collection.hasMetadata(jdbcMetadata.hasMetadata());

			collection.ignoreFields(jdbcMetadata.ignoredFields());

			collection.includeKeyFields(jdbcMetadata.includeKeyFields());

			collection.keyFields(jdbcMetadata.keyFields());

		}

		return collection.build();

	}

	/**
	 * Same as collectionResource without a page size, since an item is not paginated.
	 */
	protected JDBCItemResource itemResource(ResourceGeneratorMetadata metadata) {

		JDBCItemResource.Builder item = resources.item();

		item.editable(metadata.editable());

		if (metadata instanceof JDBCResourceGeneratorMetadata) {

			JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;

			item.hasMetadata(jdbcMetadata.hasMetadata());

			item.ignoreFields(jdbcMetadata.ignoredFields());

			item.includeKeyFields(jdbcMetadata.includeKeyFields());

			item.keyFields(jdbcMetadata.keyFields());

		}

		return item.build();

	}

}
