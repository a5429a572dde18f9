/*
 * Builds one executable Script from a resource generator's XML content and the current HTTP
 * request, once, when the object is constructed. Each declared parameter becomes an IN bind whose
 * value comes from the request parameter of the same name. For non-read methods, Identifier and
 * Password parameters also become substitution variables. Each "statement" child then becomes a
 * single-process step and each "statements" child an all-process step, and every step shares the
 * same binds, substitution variables and row limit.
 */
package oracle.dbtools.rest.script;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.query.ObjectQueries;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLProcessAll;
import oracle.dbtools.rest.script.model.SQLProcessOne;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.ScriptImpl;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.bind.SQLBindImpl;
import oracle.dbtools.rest.script.model.substitution.Identifier;
import oracle.dbtools.rest.script.model.substitution.Password;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariableImpl;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Script creation happens in the constructor, so getScript only returns the result.
 */
public class XMLRecognizer implements InputRecognizer {

	private final ResourceGeneratorMetadata metadata;
	private final SQLDependencies sqlDeps;
	private final HttpServletRequest request;
	private final Script script;

	public XMLRecognizer(ResourceGeneratorMetadata metadata, SQLDependencies sqlDeps, HttpServletRequest request)
			throws InputRecognitionException {
		this.metadata = metadata;
		this.sqlDeps = sqlDeps;
		this.request = request;
		// Runs last because createScript reads metadata, sqlDeps and request; a failure stops
		// construction.
		this.script = createScript();
	}

	@Override
	public Script getScript() {
		return script;
	}

	private Script createScript() throws InputRecognitionException {
		Script.Builder scriptBuilder;
		try {
			scriptBuilder = new ScriptImpl.Builder();
			// The root element is the first child of a cloned copy of the content; if the content
			// has no XML, the null that follows fails here and is wrapped below as a recognition
			// error.
			Node script = asXMLDocument(metadata.content().xml()).getFirstChild();
			// A missing version attribute leaves the version null.
			scriptBuilder.version(getVersion(script.getAttributes().getNamedItem("version")));

			List<SQLBind> sqlBinds = new ArrayList<SQLBind>();
			List<SQLSubVariable> sqlSubVars = new ArrayList<SQLSubVariable>();

			for (ResourceGeneratorParameter parameter : metadata.parameters()) {

				List<DataValue> dataValues = new ArrayList<DataValue>();
				// for built in types lets look on the java type
				String parameterValue = request.getParameter(parameter.name());

				DataType dataType = parameter.datatype();
				Class<?> type = parameter.type();
				// With no declared data type, the parameter class goes through
				// SQLSubVariableImpl.subTypetoJavaType and javaToOracleTypeMap to get a type name,
				// e.g. Timestamp.class gives TIMESTAMP, and that name is turned into type metadata
				// for this connection.
				if (dataType == null) {
					TypeMetadata typeMetadata = JDBCDataTypeFactory.getInstance().getTypeMetadata(sqlDeps.conn,
							javaToOracleTypeMap.get(SQLSubVariableImpl.subTypetoJavaType(type)));

					dataType = JDBCDataTypeFactory.getInstance().getDataType(sqlDeps.conn, typeMetadata);
				}
				DataValue bindDataValue = dataType.getDataValue(parameterValue);
				dataValues.add(bindDataValue);
				// Each parameter gets its own IN bind holding exactly one value.
				SQLBind sqlBind = new SQLBindImpl.Builder().bindProcess(SQLBind.BindProcess.INDIVIDUAL)
						.name(parameter.name()).dataType(dataType).inDataValues(dataValues).mode(SQLBind.BindMode.IN)
						.build();
				sqlBinds.add(sqlBind);
				// Substitution variables are built only for non-read methods and only for
				// Identifier or Password parameters, which are still bound as well.
				if (!HttpMethod.isRead(request.getMethod())) {
					if (parameter.type() == Identifier.class) {
						SQLSubVariable sqlSubVar = new Identifier.Builder().name(parameter.name()).value(parameterValue)
								.build();
						sqlSubVars.add(sqlSubVar);
					} else if (parameter.type() == Password.class) {
						SQLSubVariable sqlSubVar = new Password.Builder().name(parameter.name()).value(parameterValue)
								.build();
						sqlSubVars.add(sqlSubVar);
					}
					// ignore the other types
				}
			}
			// Single-statement processes are added before the all-statement processes, and that
			// order is their order in the script.
			addSQLProcessOne(scriptBuilder, script, sqlBinds, sqlSubVars);
			addSQLProcessAll(scriptBuilder, script, sqlBinds, sqlSubVars);
			return scriptBuilder.build();
		} catch(NotFoundException nfe) {
			throw nfe;
		} catch (Throwable t) {
			throw new InputRecognitionException(PROBLEM_RECOGNIZING_XML_MODULE.toString(), t);
		}
	}


	private XMLNode asXMLDocument(Document xml) {
		if (xml == null) {
			return null;
		}
		try {
			XMLDocument cloned = oracle.dbtools.common.xml.XMLParserV2.instance().clone(xml);
			return cloned;
		} catch (TransformerException e) {
			// A cloning failure becomes an unchecked exception, which createScript then wraps.
			throw new IllegalArgumentException(e);
		}
	}
	
	
	
	private Version getVersion(Node versionNode) {
		if (versionNode == null) {
			return null;
		}
		String versionText = versionNode.getTextContent();
		return new Version(versionText);
	}

	private void addSQLProcessAll(Script.Builder scriptBuilder, Node script, List<SQLBind> sqlBinds,
			List<SQLSubVariable> sqlSubVars) {
		// Unlike addSQLProcessOne, no null query check is made here.
		XMLNode[] statementList = XMLHelper.getChildNodes(script, "statements");
		for (XMLNode statementNode : statementList) {
			SQLProcess.Builder sqlProcessBuilder = new SQLProcessAll.Builder();
			ObjectQueries queries = new ObjectQueries(statementNode);
			Query query = queries.getQueryNoCache(DefaultConnectionIdentifier.createIdentifier(sqlDeps.conn));
			sqlProcessBuilder.setProperties(getProperties(statementNode))
					.addSQLRequest(getSQLRequest(query, sqlBinds, sqlSubVars, getLimit(script)));
			scriptBuilder.addSQLProcess(sqlProcessBuilder.build());
		}
	}

	private void addSQLProcessOne(Script.Builder scriptBuilder, Node script, List<SQLBind> sqlBinds,
			List<SQLSubVariable> sqlSubVars) {
		XMLNode[] statementList = XMLHelper.getChildNodes(script, "statement");
		for (XMLNode statementNode : statementList) {
			SQLProcess.Builder sqlProcessBuilder = new SQLProcessOne.Builder();
			ObjectQueries queries = new ObjectQueries(statementNode);
			Query query = queries.getQueryNoCache(DefaultConnectionIdentifier.createIdentifier(sqlDeps.conn));
			// A "statement" element with no usable query makes the whole request fail as not
			// found.
			if(query==null) {
				throw new NotFoundException(Reason.reason("ERROR",NO_STATEMENT_FOUND));
			}
			sqlProcessBuilder.setProperties(getProperties(statementNode))
					.addSQLRequest(getSQLRequest(query, sqlBinds, sqlSubVars, getLimit(script)));
			scriptBuilder.addSQLProcess(sqlProcessBuilder.build());
		}
	}

	/**
	 * Parsed again for each statement, always with the same result: "50" gives 50L, and a value
	 * such as "abc" logs a warning and gives null, meaning no limit.
	 */
	private Long getLimit(Node script) {
		// if not set we will get null
		Node limitNode = script.getAttributes().getNamedItem("limit");
		Long limit = null;
		if (limitNode != null) {
			String limitString = limitNode.getNodeValue();
			if (limitString != null) {
				try {
					limit = Long.parseLong(limitString);
				} catch (NumberFormatException e) {
					sqlDeps.log.warning("script limit cannot be interpreted");
				}
			}
		}
		return limit;
	}

	/**
	 * Builds a major.minor version from the connection metadata, or returns null after logging if
	 * the metadata call fails.
	 */
	private Version getConnectionVersion() {
		try {
			int[] version = new int[2];
			version[0] = sqlDeps.conn.getMetaData().getDatabaseMajorVersion();
			version[1] = sqlDeps.conn.getMetaData().getDatabaseMinorVersion();
			return new Version(version);
		} catch (SQLException e) {
			sqlDeps.log.warning("unable to determine database version");
			sqlDeps.log.warning(e);
			return null;
		}
	}

	/**
	 * Each request carries exactly one SQL text, tagged with the query id as its "id" property.
	 */
	private SQLRequest getSQLRequest(Query query, List<SQLBind> sqlBinds, List<SQLSubVariable> sqlSubVar, Long limit) {
		List<String> sqls = new ArrayList<String>();
		sqls.add(query.getSql());

		SQLRequest.Builder sqlRequestBuilder = new SQLRequestImpl.Builder(sqlDeps, sqls);
		sqlRequestBuilder.setProperty(getProperties(query)).setBinds(sqlBinds).setLimit(limit).setSubVars(sqlSubVar);
		return sqlRequestBuilder.build();
	}

	private Map<String, Object> getProperties(Query query) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", query.getID());
		return properties;
	}

	private Map<String, Object> getProperties(XMLNode statementsNode) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// Every attribute of the element is copied as a string-valued property under its own name.
		for (int attributeIndex = 0; attributeIndex < statementsNode.getAttributes().getLength(); attributeIndex++) {
			Node attribute = statementsNode.getAttributes().item(attributeIndex);
			properties.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return properties;
	}

	/**
	 * Boxed Integer and primitive int, long and double map to NUMBER, boxed Double maps to DOUBLE,
	 * and any class not listed gives null; the map cannot be changed.
	 */
	private static final Map<Class<?>, String> javaToOracleTypeMap = getJavaTopOracleTypeMap();

	private static Map<Class<?>, String> getJavaTopOracleTypeMap() {
		Map<Class<?>, String> javaToOracleTypeMap = new HashMap<Class<?>, String>();
		javaToOracleTypeMap.put(String.class, "VARCHAR2");
		javaToOracleTypeMap.put(Timestamp.class, "TIMESTAMP");
		javaToOracleTypeMap.put(Integer.class, "NUMBER");
		javaToOracleTypeMap.put(Double.class, "DOUBLE");
		javaToOracleTypeMap.put(int.class, "NUMBER");
		javaToOracleTypeMap.put(double.class, "NUMBER");
		javaToOracleTypeMap.put(long.class, "NUMBER");
		return Collections.unmodifiableMap(javaToOracleTypeMap);
	}

	/**
	 * Looked up by key in ResourceGeneratorMessages, with empty default text and no arguments.
	 */
	private static final TranslatableMessage NO_STATEMENT_FOUND   = new TranslatableMessage(ResourceGeneratorMessages.class,"NoStatementFound",    "", new Object[] {});
	private static final TranslatableMessage PROBLEM_RECOGNIZING_XML_MODULE     = new TranslatableMessage(ResourceGeneratorMessages.class,"ProblemRecognizingXMLModule",    "", new Object[] {});
}
