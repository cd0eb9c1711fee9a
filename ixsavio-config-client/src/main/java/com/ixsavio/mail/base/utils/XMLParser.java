package com.ixsavio.mail.base.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document into elements that are walked by child name.
 */
public final class XMLParser {

    private XMLParser() {
    }

    /**
     * Returns the root element; text that is not well-formed XML is an IllegalArgumentException.
     */
    public static Element parse(String xml) {
        try {
            // The default factory is not namespace-aware, so get matches a prefixed name as
            // written, for example "ns:Message".
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return new Element(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement());
        } catch (Exception e) {
            // Any failure, a null text included, becomes this IllegalArgumentException.
            throw new IllegalArgumentException("Invalid XML", e);
        }
    }

    public static class Element {

        private final org.w3c.dom.Element element;

        private Element(org.w3c.dom.Element element) {
            this.element = element;
        }

        /**
         * The first child element of that name, or null when there is none.
         */
        public Element get(String childName) {
            // Only direct children are searched; text and comment nodes are skipped.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && childName.equals(child.getNodeName())) {
                    return new Element((org.w3c.dom.Element) child);
                }
            }
            return null;
        }

        public String text() {
            // Joins the text of all descendants, without markup.
            return element.getTextContent();
        }

        /**
         * The element with its markup, for example {@code <Message>Invalid key</Message>}.
         */
        @Override
        public String toString() {
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(element), new StreamResult(writer));
                return writer.toString();
            } catch (Exception e) {
                // When the transformer fails, the text without markup is returned.
                return text();
            }
        }
    }
}
