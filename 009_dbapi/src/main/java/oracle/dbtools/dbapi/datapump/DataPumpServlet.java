/*
 * Serves REST endpoints that start Oracle Data Pump export and import jobs. GET requests are first
 * offered to a resource module delegate loaded from an XML definition. A POST body is parsed into
 * a DataPumpRequest, checked and completed by the review methods, rendered through a tash template
 * into a PL/SQL script, and run over the one connection picked at construction. A successful run
 * answers 201 with an internal forward header that points at the new job under the jobs
 * collection. The export and import paths go straight to doExport or doImport, while the jobs
 * collection path chooses between them by the request's operation field.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Provides
@Dispatches({ @PathTemplate(name = "datapumpJobs", value = "/database/datapump/jobs/", methods = {"GET","POST"}),
	@PathTemplate(
		name="datapumpExport",
		value="/database/datapump/export",
		pagination=PaginationStrategy.NOT_PAGINATED,
		methods = "POST"
		),
	@PathTemplate(
		name="datapumpImport",
		value="/database/datapump/import",
		pagination=PaginationStrategy.NOT_PAGINATED,
		methods = "POST"
				)
	}
)
@BelongsTo("ords-db-api")
@IntroducedSince("19.2.0")
public class DataPumpServlet extends HttpServlet {
    @Inject
    public DataPumpServlet(PathTemplates pathTemplates,
                          @Optional Connection defaultConnection, @Optional @Named("admin") Connection adminConnection, Log log,
                          ResourceModuleDelegates resourceModules, TashTemplates tashTemplates, IOStreams streams,
                          ClassLoaderResources classLoaderResources) {
	// At least one connection must be injected, or the servlet reports itself as an unavailable
	// dependency instead of being built.
	if (defaultConnection == null && adminConnection == null) {
	    throw DependencyNotAvailableException.notAvailable(DataPumpServlet.class);
	}
	// The default connection wins when both are present. The admin connection is used only when
	// the default one is absent.
	this.conn = (defaultConnection == null) ? adminConnection : defaultConnection;
	this.pathTemplates = pathTemplates;
	this.log = log;
	this.tashTemplates = tashTemplates;
	new JsonFactory();
	this.jsonMapper = new ObjectMapper();
	// Unknown JSON properties in a request body are ignored rather than failing deserialization.
	this.jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	try {
	    // The delegate answers the GET requests. A failure to load its module definition fails
	    // construction with a server error.
	    this.delegate = resourceModules.using(DATA_PUMP_XML_RESOURCE_MODULE);
	} catch (IOException e) {
	    throw new InternalServerException(e);
	}
	this.exportTashResource = classLoaderResources.get(DATA_PUMP_EXPORT_TASH);
	this.importTashResource = classLoaderResources.get(DATA_PUMP_IMPORT_TASH);
	this.streams = streams;
    }

    @Override
    public void service(final ServletRequest req, final ServletResponse resp) throws ServletException, IOException {
	if (!(req instanceof HttpServletRequest)) {
	    throw new ServletException("non-HTTP request or response");
	}
	HttpServletRequest request = (HttpServletRequest) req;
	// The && short-circuits, so only GET requests reach the delegate. When the delegate reports
	// that it handled the request, HttpServlet's normal dispatch is skipped. Otherwise, including
	// every POST, HttpServlet.service routes the request to doGet or doPost.
	boolean isDelegatedToResourceModule = request.getMethod().equals("GET") && this.delegate.service(req, resp);
	if (!isDelegatedToResourceModule) {
	    super.service(req, resp);
	}
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	PathTemplateMatch uriTemplate = matchedTemplate(req);
	UriRequest uri = UriRequest.uriRequest(req);
	DataPumpRequest dataPumpRequest = new DataPumpRequest();
	try {
	    // If reading the body fails with an IOException that is not a mapping error, the error is
	    // only logged and the empty DataPumpRequest created above is carried forward.
	    dataPumpRequest = jsonMapper.readValue(req.getInputStream(), DataPumpRequest.class);
	} catch (InvalidFormatException e) {
	    this.log.finest(e);
	    throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "InvalidFormatException", "Invalid request parameters")));
	} catch (JsonMappingException e) {
	    this.log.finest(e);
	    throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "InvalidFormatException", "Invalid request parameters")));
	} catch (IOException e) {
	    this.log.finest(e);
	}
	this.log.fine("DataPumpServlet pathTemplate: " + uriTemplate.name());
	switch (uriTemplate.name()) {
	case "datapumpExport":
	    doExport(req, resp, uri, dataPumpRequest, uriTemplate);
	    break;
	case "datapumpImport":
	    doImport(req, resp, uri, dataPumpRequest, uriTemplate);
	    break;
	default:
	    // This covers the jobs collection template, whose POST must name the operation in its
	    // body.
	    doOperation(req, resp, uri, dataPumpRequest, uriTemplate);
	    break;
	}

    }

    protected void doScript(Resource resource, DataPumpRequest dataPumpRequest) {
	try {
	    String scriptTash = this.streams.asString(resource.inputStream());
	    // The script text is read from the resource on every call, then rendered with the
	    // request's properties as the template model.
	    TashTemplate template = this.tashTemplates.template(scriptTash, null);
	    String script = template.render(dataPumpRequest);
	    log.finer("DataPumpServlet script to run..." + System.lineSeparator() + script);
	    String result = runScript(script);
	    // The result counts as success only if the trimmed output is exactly the PL/SQL completion
	    // message, or if it contains the ORA-31627 code. Any other output, including null, becomes
	    // a bad request.
	    if (result != null && (result.trim().equals("PL/SQL procedure successfully completed.")
		    || result.contains("ORA-31627:"))) {
		return;
	    }
	    log.finer("DataPumpServlet script was not successful..." + System.lineSeparator() + result);
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "DataPumpJobInvalidDefinition", "Invalid request parameters")));

	} catch (IOException e) {
	    throw new InternalServerException(e);
	}
    }


    protected PathTemplateMatch matchedTemplate(HttpServletRequest req) {
	return this.pathTemplates.matchedTemplate(req);
    }

    // Runs the rendered script on the connection chosen at construction and returns its text
    // output for doScript to inspect.
    protected String runScript(String script) throws IOException {
	return SQLScripts.execute(this.conn, script);
    }

    protected void sendResponse(HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest,
	    PathTemplateMatch uriTemplate) {
	try {
	    URI jobItemURI = dataPumpJobItemURI(uri, dataPumpRequest, uriTemplate);
	    // The response carries no body here. It gets a 201 status and the job item URI in the
	    // internal forward header.
	    resp.setStatus(HttpServletResponse.SC_CREATED);
	    InternalHeaders.FORWARD.set(resp, jobItemURI.toString());
	} catch (SQLException e) {
	    throw new InternalServerException(e);
	}
    }

	/**
	 * Builds the URI of the job item, relative to the jobs collection.
	 */
    private URI dataPumpJobItemURI(UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) throws SQLException {
		URI jobCollectionsURI=null;
    	// Export and import requests arrive one segment beside the collection. For example,
    	// resolving ./jobs/ against /database/datapump/export gives /database/datapump/jobs/.
    	// Requests on the jobs template are already at the collection.
    	switch (uriTemplate.name()) {
        case "datapumpExport":
    	    jobCollectionsURI = uri.getURI().resolve("./jobs/");
            break;
        case "datapumpImport":
    	    jobCollectionsURI = uri.getURI().resolve("./jobs/");
            break;
        default:
    	    jobCollectionsURI = uri.getURI();
            break;
    	}
	    // The item segment is the connection's current schema, a comma, the job name and a
	    // trailing slash. For example, schema HR and job DATAPUMP_REST_EXPORT_ followed by a
	    // 14-digit timestamp gives jobs/HR,DATAPUMP_REST_EXPORT_<timestamp>/.
	    return jobCollectionsURI.resolve(this.conn.getSchema() + "," + dataPumpRequest.getJobName() + "/");
	}

    private void doExport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
	    DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
	this.log.fine("DataPumpServlet doExport: " + dataPumpRequest);
	// Review runs before the script, because it rejects bad input and fills in the job name that
	// the template and the response URI both use.
	reviewExportRequest(dataPumpRequest);
	doScript(this.exportTashResource, dataPumpRequest);
	sendResponse(resp, uri, dataPumpRequest, uriTemplate);
    }

    private void doImport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
	    DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
	this.log.fine("DataPumpServlet doImport: " + dataPumpRequest);
	reviewImportRequest(dataPumpRequest);
	doScript(this.importTashResource, dataPumpRequest);
	sendResponse(resp, uri, dataPumpRequest, uriTemplate);
    }

    private void doOperation(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
	    DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
	// Only the jobs collection path reaches this method, so the operation field is required here.
	// The match is case-sensitive, so only the upper-case EXPORT or IMPORT is accepted.
	if (dataPumpRequest.operation == null) {
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "OperationParameterRequired", "Invalid request parameters")));
	}
	switch (dataPumpRequest.operation) {
	case "EXPORT":
	    doExport(req, resp, uri, dataPumpRequest, uriTemplate);
	    break;
	case "IMPORT":
	    doImport(req, resp, uri, dataPumpRequest, uriTemplate);
	    break;
	default:
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "OperationParameterInvalid", "Invalid request parameters")));
	}
    }

	/**
	 * Verify that the given directory object exists, if one was given
	 * @param dataPumpRequest
	 */
    private void reviewDataPumpDir(DataPumpRequest dataPumpRequest) {
	if (dataPumpRequest.getDataPumpDir() != null) {
	    // The name is bound rather than concatenated, and dbms_assert.simple_sql_name makes the
	    // database raise an error for a value that is not a simple SQL name.
	    final String verifyStmt = "select 1 from dba_directories where directory_name = dbms_assert.simple_sql_name(:datapump_dir)";
	    try (PreparedStatement ps = this.conn.prepareStatement(verifyStmt);) {
		ps.setString(1, dataPumpRequest.getDataPumpDir());
		if (!ps.executeQuery().next()) {
		    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
			    "DataPumpDirectoryParameterInvalid", "Invalid request parameters")));
		}
	    } catch (SQLException e) {
		this.log.finer(e);
		throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
			"DataPumpDirectoryParameterInvalid", "Invalid request parameters")));
	    }
	}
    }

    private void reviewExportRequest(DataPumpRequest dataPumpRequest) {
	reviewDataPumpDir(dataPumpRequest);
		// The job mode is checked here only when one is given. reviewFilter later parses it again
		// without a null check.
		reviewJobMode(dataPumpRequest);
		reviewThreads(dataPumpRequest);
		// Expressions supplied by the client are escaped before reviewFilter adds its own IN
		// expression. The generated one is therefore not passed through escapeExpression, and it
		// doubles its quotes itself.
		reviewExpressions(dataPumpRequest);

		String jobNameTimestamp = LocalDateTime.now().format(this.jobNameDateTimeFormatter);
		// Any job name or log file name the client sent is overwritten. The job name takes a
		// yyyyMMddHHmmss stamp, giving 14 digits after the prefix.
		dataPumpRequest.setJobName("DATAPUMP_REST_EXPORT_" + jobNameTimestamp);

	// LocalDateTime.now() is called a second time, so the log file stamp is taken separately from
	// the job name stamp and uses a dash-and-underscore pattern.
	String fileNameTimestamp = LocalDateTime.now().format(this.fileNameDateTimeFormatter);
		dataPumpRequest.setLogFileName("EXPDAT-" + fileNameTimestamp + ".LOG");
		reviewFilter(dataPumpRequest);
	}

    private void reviewExpressions(DataPumpRequest dataPumpRequest) {
		// All three expression lists are iterated directly, so the request must supply them as
		// non-null collections.
		for (MetadataFilterExpression filter : dataPumpRequest.nameExpressions) {
			filter.setExpression(escapeExpression(filter));
		}
		for (MetadataFilterExpression filter : dataPumpRequest.schemaExpressions) {
    		filter.setExpression(escapeExpression(filter));
		}
		for (MetadataFilterExpression filter : dataPumpRequest.tablespaceExpressions) {
    		filter.setExpression(escapeExpression(filter));
		}
	}

	/**
	 * Doubles the single quotes of the expression, without doubling those already doubled.
	 */
	private String escapeExpression(MetadataFilterExpression filter) {
		// Every doubled quote is first collapsed to a single one, and then every quote is doubled.
		// For example, a''b'c becomes a'b'c and then a''b''c, so input that was already escaped
		// and input that was not end up the same.
		return filter.expression.replaceAll("''","'").replaceAll("'","''");
	}

	/**
	 * Review required file_name parameter
	 * @param dataPumpRequest
	 */
    private void reviewFileName(DataPumpRequest dataPumpRequest) {
	if (dataPumpRequest.getFileName() == null) {
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "DataPumpFileNameParameterRequired", "Invalid request parameters")));
	}
    }

	/**
	 * Review the schema_expressions, tablespace_expressions, name_expressions and filter parameters.
	 * A given filter is turned into an IN expression and added to the expressions of the job mode.
	 * @param dataPumpRequest
	 */
    private void reviewFilter(DataPumpRequest dataPumpRequest) {
	DataPumpJobMode jobMode = DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
	// In FULL mode, a filter is rejected and the expression lists are left as the client gave
	// them.
	if (DataPumpJobMode.FULL == jobMode) {
	    if (dataPumpRequest.filter != null) {
		throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
			"DataPumpFilterParameterInvalid", "Invalid request parameters")));
	    }
	}
	if (DataPumpJobMode.FULL == jobMode) {
	    return;
	}
	// no filter was defined
	if (dataPumpRequest.filter == null && dataPumpRequest.nameExpressions.isEmpty()
		&& dataPumpRequest.schemaExpressions.isEmpty() && dataPumpRequest.tablespaceExpressions.isEmpty()) {
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "DataPumpFilterParameterInvalid", "Invalid request parameters")));
	}
	if (dataPumpRequest.filter != null) {
	    // StringTokenizer skips empty tokens. A filter made only of commas, such as ",,",
	    // therefore has no tokens and is rejected, while "A,,B" yields A and B.
	    StringTokenizer tokenizer = new StringTokenizer(dataPumpRequest.filter, ",");
	    if (!tokenizer.hasMoreTokens()) {
		throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
			"DataPumpFilterParameterInvalid", "Invalid request parameters")));
	    }
	    StringBuffer metadataExpr = new StringBuffer();
	    metadataExpr.append("IN(");
	    int fieldsCounter = 0;
	    while (tokenizer.hasMoreTokens()) {
		if (fieldsCounter > 0) {
		    metadataExpr.append(",");
		}
		metadataExpr.append("''");
		// quotes are doubled for the literal in the expression and again for the script literal
		metadataExpr.append(tokenizer.nextToken().trim().replace("'", "''''"));
		metadataExpr.append("''");
		fieldsCounter++;
	    }
	    metadataExpr.append(")");

	    // The same IN expression is appended to the list that matches the job mode. In any other
	    // non-FULL mode, the filter is tokenized but added nowhere.
	    if (DataPumpJobMode.SCHEMA == jobMode) {
		MetadataFilterExpression mfe = new MetadataFilterExpression();
		mfe.expression = metadataExpr.toString();
		dataPumpRequest.getSchemaExpressions().add(mfe);
	    }
	    if (DataPumpJobMode.TABLE == jobMode) {
		MetadataFilterExpression mfe = new MetadataFilterExpression();
		mfe.expression = metadataExpr.toString();
		dataPumpRequest.getNameExpressions().add(mfe);
	    }
	    if (DataPumpJobMode.TABLESPACE == jobMode) {
		MetadataFilterExpression mfe = new MetadataFilterExpression();
		mfe.expression = metadataExpr.toString();
		dataPumpRequest.getTablespaceExpressions().add(mfe);
	    }
	}
    }


    private void reviewImportRequest(DataPumpRequest dataPumpRequest) {
	reviewDataPumpDir(dataPumpRequest);
	reviewJobMode(dataPumpRequest);
	reviewThreads(dataPumpRequest);
	reviewExpressions(dataPumpRequest);

	String jobNameTimestamp = LocalDateTime.now().format(this.jobNameDateTimeFormatter);
	dataPumpRequest.setJobName("DATAPUMP_REST_IMPORT_" + jobNameTimestamp);

	String fileNameTimestamp = LocalDateTime.now().format(this.fileNameDateTimeFormatter);
	dataPumpRequest.setLogFileName("IMPDAT-" + fileNameTimestamp + ".LOG");
	// Import requires a file name, unlike export. Import also never applies the filter parameter.
	reviewFileName(dataPumpRequest);
    }


    private void reviewJobMode(DataPumpRequest dataPumpRequest) {
	if (dataPumpRequest.getJobMode() != null) {
	    try {
		@SuppressWarnings("unused")
		DataPumpJobMode jobMode = DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
	    } catch (IllegalArgumentException e) {
		throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
			"DataPumpJobModeParameterInvalid", "Invalid request parameters")));
	    }

	}
    }

    private void reviewThreads(DataPumpRequest dataPumpRequest) {
	// A missing thread count is allowed, but zero or a negative count is rejected.
	if (dataPumpRequest.threads != null && dataPumpRequest.threads < 1) {
	    throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
		    "DataPumpThreadsParameterInvalid", "Invalid request parameters")));
	}
    }

    // This is the single connection used for the directory check, for script execution and for the
    // schema in job URIs.
    private final Connection conn;
    private final Resource exportTashResource;
    private final Resource importTashResource;
    private final ResourceModuleDelegate delegate;
    // The job name stamp has second resolution, for example 14 digits such as yyyyMMddHHmmss.
    private final DateTimeFormatter jobNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    // This pattern formats the timestamp used in the generated log file names.
    private final DateTimeFormatter fileNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH_mm_ss");
    private final ObjectMapper jsonMapper;
    private final PathTemplates pathTemplates;
    private final Log log;
    private final IOStreams streams;
    private final TashTemplates tashTemplates;
    private static final String DATA_PUMP_EXPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_export.tash";
    private static final String DATA_PUMP_IMPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_import.tash";
    // This module definition builds the delegate that serves GET requests.
    private static final String DATA_PUMP_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/datapump/datapump.xml";
    private static final long serialVersionUID = 4091003572675629012L;
}
