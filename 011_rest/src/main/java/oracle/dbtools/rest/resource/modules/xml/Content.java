/*
 * Holds resource handler content as either plain text or an XML DOM document, never both: each
 * Builder setter clears the other field. contentKind reports XML whenever the document is set and
 * TEXT otherwise. Element input is rebuilt under a copy of an empty script element in the module
 * namespace. Content instances have final fields and are turned back into builders through modify.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.StringReader;
import java.util.Objects;

import javax.xml.transform.TransformerException;

import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/* package */ class Content implements XMLResourceHandlerContent {

    public static class Builder implements XMLResourceHandlerContent.Builder {

        Builder() {
            this.text = null;
            this.xml = null;
        }

        /**
         * TEXT content copies its text; any other kind passes its document to xml, which clones
         * it, so a null document fails with NullPointerException from clone.
         */
        Builder(ResourceHandlerContent existing) {
            if (ResourceHandlerContent.ContentKind.TEXT == existing.contentKind()) {
                text(existing.text());
            } else {
                xml(existing.xml());
            }
        }

        @Override
        public Content build() {
            return new Content(this.text, this.xml);
        }

        @Override
        public Builder text(String text) {
            this.text = text;
            this.xml = null;
            return this;
        }

        @Override
        public String toString() {
            return build().toString();
        }

        @Override
        public Builder xml(Document doc) {
            this.text = null;
            this.xml = Content.clone(doc);
            return this;
        }

        /**
         * The result's root is always the script element from EMPTY: root's own name is dropped,
         * its attributes are copied onto script by name and value, and its children are
         * deep-imported in order. For example, <a x="1"><b/></a> becomes a script element with
         * x="1" holding <b/>.
         */
        public Builder xml(Element root) {
            Document doc = Content.clone(Content.EMPTY);
            Element docRoot = doc.getDocumentElement();
            for (int itemIndex = 0 ; itemIndex < root.getAttributes().getLength(); itemIndex++) {
	            Attr attr = doc.createAttribute(root.getAttributes().item(itemIndex).getNodeName());
                attr.setValue(root.getAttributes().item(itemIndex).getNodeValue());
                docRoot.setAttributeNode(attr);
            }
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                docRoot.appendChild(doc.importNode(child, true));
            }
            this.text = null;
            this.xml = doc;
            return this;
        }

        private String text;
        private Document xml;

    }

    @Override
    public ResourceHandlerContent.ContentKind contentKind() {
        // Starts as TEXT, so content with neither text nor document also reports TEXT.
        ResourceHandlerContent.ContentKind kind = ResourceHandlerContent.ContentKind.TEXT;
        if (this.xml != null) {
            kind = ResourceHandlerContent.ContentKind.XML;
        }
        return kind;
    }

    @Override
    public Builder modify() {
        return new Builder(this);
    }

    @Override
    public String text() {
        return this.text;
    }

    @Override
    public String toString() {
        // Text wins when set; otherwise the document is serialized through JAXP.
        if (this.text == null) {
            return toString(this.xml);
        }
        return this.text;
    }

    @Override
    public Document xml() {
        return this.xml;
    }

	/**
	 * Returns null for null, the same object for a Content, and a copy made through Builder for
	 * any other implementation.
	 */
	static Content content(ResourceHandlerContent content) {
		if (content == null) {
			return null;
		}
		if (content instanceof Content) {
			return (Content)content;
		}
		return new Builder(content).build();
	}

	private static Document clone(Document doc) {
        Objects.requireNonNull(doc);
		try {
	        return JAXP.instance().clone(doc);
		} catch (TransformerException e) {
			// Transformer failures surface as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
    }

	private static String toString(Node doc) {
		try {
			String text = JAXP.instance().toString(doc);
			return text;
		} catch (TransformerException t) {
			throw new IllegalStateException(t);
		}
	}

    private Content(String text, Document xml) {
        this.text = text;
        this.xml = xml;
    }

    private final String text;
    private final Document xml;
    private static final Document EMPTY;

    static {
		try {
			// Parsed once at class load; a failure throws IllegalStateException from the static
			// initializer, so the class cannot be initialized.
			EMPTY = JAXP.instance().documentBuilder()
				.parse(
					new InputSource(
						new StringReader(
							"<script xmlns=\"" +Module._NS +"\"/>"
					)
				)
			);
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}
}
