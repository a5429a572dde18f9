/*
 * Reads and edits a servlet deployment descriptor with namespace-aware XPath, where the prefix j
 * maps to the J2EE namespace, so a web.xml in a different namespace matches none of the
 * expressions. The getters evaluate a compiled expression directly against a stream and return
 * trimmed text or null. The setters parse the stream into a DOM, change it, and hand it to render.
 * render serializes the DOM as UTF-8 into an in-memory stream, pretty-printed when the serializer
 * allows it. The expressions are compiled once in the static block, and each failure surfaces as
 * an IOException.
 */
package oracle.dbtools.cmdline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;

import oracle.dbtools.common.util.NSContext;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

abstract class WebXml {
	private static final String __NS_PREFIX = "j";
	private static final String __NS = "http://java.sun.com/xml/ns/j2ee";
	/**
	 * Binds prefix j to the J2EE namespace for every expression compiled in the static block.
	 */
	private static final NamespaceContext _NS_CONTEXT = NSContext.namespaceContext(new String[] { "j",
		"http://java.sun.com/xml/ns/j2ee" });
	private static final XPaths.Expression AUTH_METHOD_TEXT;
	private static final XPaths.Expression CONFIG_DIR_NODE;
	private static final XPaths.Expression CONFIG_DIR_TEXT;
	private static final XPaths.Expression LOGIN_CONFIG_NODE;
	private static final XPaths.Expression VERSION_TEXT;
	private static final XPaths.Expression WEBAPP_NODE;

	/**
	 * Returns the trimmed text of the config.dir param-value, or null if the parameter or its text
	 * node is missing or the text is empty.
	 */
	static String getConfigDir(InputStream content) throws IOException {
		try {
			Node paramValue = XPaths.select(content, CONFIG_DIR_TEXT, Node.class);
			if (paramValue == null) {
				return null;
			}
			String text = paramValue.getNodeValue();
			if (NullOrEmpty.nullOrEmpty(text)) {
				return null;
			}
			return text.trim();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Unlike getConfigDir, an absent version parameter gives null, but an empty text node raises
	 * VERSIONNUM_ERROR, which the catch wraps into IOException.
	 */
	static String getVersion(InputStream content) throws IOException {
		try {
			Node paramValue = XPaths.select(content, VERSION_TEXT, Node.class);
			if (paramValue == null) {
				return null;
			}
			String text = paramValue.getNodeValue();
			if (NullOrEmpty.nullOrEmpty(text)) {
				throw new IllegalStateException(CommandMessages.getString("VERSIONNUM_ERROR"));
			}
			return text.trim();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ensures that login-config/auth-method contains CLIENT-CERT, creating whatever is missing.
	 * With no login-config, a new one is appended at the end of web-app. With a login-config but
	 * no auth-method text, a new auth-method is appended to it. A missing web-app element is an
	 * error naming filePath.
	 */
	static InputStream setClientCertLogin(String filePath, InputStream content) throws IOException {
		try {
			Document doc = XPaths.parse(content);
			Node authMethod = XPaths.select(doc, AUTH_METHOD_TEXT, Node.class);
			if (authMethod == null) {
				Node loginConfig = XPaths.select(doc, LOGIN_CONFIG_NODE, Node.class);
				if (loginConfig == null) {
					Node webApp = XPaths.select(doc, WEBAPP_NODE, Node.class);
					if (webApp == null) {
						throw new IllegalStateException(CommandMessages.format("CONFIGDIRNOTFOUND", new Object[] {
							"<web-app></web-app>", filePath }));
					}
					// New elements are created in the J2EE namespace so the XPath expressions
					// match them on later runs.
					authMethod = doc.createElementNS(__NS, "auth-method");
					authMethod.appendChild(doc.createTextNode("CLIENT-CERT"));
					loginConfig = doc.createElementNS(__NS, "login-config");
					loginConfig.appendChild(authMethod);
					webApp.appendChild(loginConfig);
				} else {
					authMethod = doc.createElementNS(__NS, "auth-method");
					authMethod.appendChild(doc.createTextNode("CLIENT-CERT"));
					loginConfig.appendChild(authMethod);
				}
			} else {
				String text = authMethod.getNodeValue();
				if (text == null) {
					text = "";
				} else {
					text = text.trim();
				}
				// An existing value is kept and extended; for example, BASIC becomes BASIC,
				// CLIENT-CERT, while a value already containing client-cert in any letter case is
				// left unchanged apart from trimming.
				if (text.toUpperCase().indexOf("CLIENT-CERT") == -1) {
					if (text.isEmpty()) {
						text = "CLIENT-CERT";
					} else {
						text = text + ", " + "CLIENT-CERT";
					}
				}
				authMethod.setNodeValue(text);
			}
			return render(doc);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Replaces every child of the config.dir param-value with a single text node holding
	 * configDir, so comments or split text nodes inside it are dropped as well. A missing
	 * config.dir parameter is an error naming filePath; no parameter is inserted.
	 */
	static InputStream setConfigDir(String filePath, InputStream content, String configDir) throws IOException {
		try {
			Document doc = XPaths.parse(content);
			Node paramValue = XPaths.select(doc, CONFIG_DIR_NODE, Node.class);
			if (paramValue == null) {
				throw new IllegalStateException(CommandMessages.format("CONFIGDIRNOTFOUND", new Object[] {
					"<param-name>config.dir</param-name>", filePath }));
			}
			Node sibling;
			for (Node child = paramValue.getFirstChild(); child != null; child = sibling) {
				// The next sibling is read before removal because removeChild detaches the child
				// and clears its sibling link.
				sibling = child.getNextSibling();
				paramValue.removeChild(child);
			}
			paramValue.appendChild(doc.createTextNode(configDir));

			return render(doc);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Serializes the whole document through DOM Load and Save, buffering the output fully in
	 * memory and returning it as a fresh stream positioned at its start.
	 */
	private static InputStream render(Document doc) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DOMImplementation domImplementation = doc.getImplementation();
		DOMImplementationLS domImplementationLS = (DOMImplementationLS) domImplementation
			.getFeature("LS", "3.0");

		LSSerializer lsSerializer = domImplementationLS.createLSSerializer();

		DOMConfiguration domConfig = lsSerializer.getDomConfig();
		// Pretty printing is optional; serializers that cannot set it still produce output, just
		// unindented.
		if (domConfig.canSetParameter("format-pretty-print", Boolean.TRUE)) {
			domConfig.setParameter("format-pretty-print", Boolean.TRUE);
		}
		LSOutput lsOutput = domImplementationLS.createLSOutput();

		lsOutput.setEncoding("UTF-8");
		lsOutput.setByteStream(bytes);
		lsSerializer.write(doc, lsOutput);

		return new ByteArrayInputStream(bytes.toByteArray());
	}

	static {
		// Each expression is an absolute path from the j:web-app root. The two config.dir forms
		// differ only in selecting the param-value element for editing versus its text node for
		// reading.
		AUTH_METHOD_TEXT = XPaths.expression(
			"/j:web-app/j:login-config/j:auth-method/text()", _NS_CONTEXT);

		CONFIG_DIR_NODE = XPaths
			.expression(
				"/j:web-app/j:context-param[j:param-name=\"config.dir\"]/j:param-value",
				_NS_CONTEXT);

		CONFIG_DIR_TEXT = XPaths
			.expression(
				"/j:web-app/j:context-param[j:param-name=\"config.dir\"]/j:param-value/text()",
				_NS_CONTEXT);

		LOGIN_CONFIG_NODE = XPaths.expression(
			"/j:web-app/j:login-config", _NS_CONTEXT);

		VERSION_TEXT = XPaths
			.expression(
				"/j:web-app/j:context-param[j:param-name=\"version\"]/j:param-value/text()",
				_NS_CONTEXT);
		WEBAPP_NODE = XPaths.expression("/j:web-app", _NS_CONTEXT);
	}
}
