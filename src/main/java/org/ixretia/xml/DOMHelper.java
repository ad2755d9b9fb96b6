/*
 * XML helpers for the resource readers and RestException: parse a document to its root element,
 * find a direct child by qualified name, read text and attributes, and turn an xsd:dateTime into a
 * Date, reporting failures as the checked XMLException.
 */
package org.ixretia.xml;

import java.util.Date;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class DOMHelper {

    /**
     * Parses a namespace-aware document and gives its root element.
     */
    public static Element parse(InputSource source, EntityResolver resolver) throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without this, getLocalName and getNamespaceURI give null and no qualified-name
            // lookup would match.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A null resolver leaves the parser's own default entity handling.
            builder.setEntityResolver(resolver);
            return builder.parse(source).getDocumentElement();
        } catch (Exception e) {
            throw new XMLException("The document could not be parsed", e);
        }
    }

    /**
     * The first child element of that name, or null when there is none and it is not required.
     */
    public static Element getElement(Element parent, QName name, boolean required) throws XMLException {
        // Looks at direct children only, unlike getElementsByTagNameNS, and returns the first
        // match in document order.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.getNamespaceURI().equals(node.getNamespaceURI())
                    && name.getLocalPart().equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        if (required) {
            throw new XMLException("Element " + name + " is missing in " + parent.getTagName(), null);
        }
        return null;
    }

    public static String getText(Element element) {
        return element.getTextContent();
    }

    public static String getAttribute(Element element, String name, boolean required) throws XMLException {
        // When not required, a missing attribute gives the DOM's empty string.
        if (required && !element.hasAttribute(name)) {
            throw new XMLException("Attribute " + name + " is missing in " + element.getTagName(), null);
        }
        return element.getAttribute(name);
    }

    /**
     * Reads an xsd:dateTime.
     */
    public static Date xml2date(String dateTime) throws XMLException {
        try {
            // Whitespace around the value is trimmed; without a time zone in the text,
            // toGregorianCalendar uses the JVM's default zone.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTime.trim())
                    .toGregorianCalendar().getTime();
        } catch (Exception e) {
            throw new XMLException("Not an xsd:dateTime: " + dateTime, e);
        }
    }
}
