package ca.talralix.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A small XML document held as a tree of {@link Node}s: each node has a name, attributes, a
 * value (the element's text) and child nodes.
 * <p>
 * A value that is not a String is saved as its toString() with its class in the attribute
 * {@link #TYPE}; reading turns it back into that class through its String constructor when the
 * class is one of the known value types (a File stays a File). Text around child elements is
 * ignored; the text of a leaf element is kept as is.
 */
public class SimpleObject {

    /** Attribute naming the class of a value that is not a String. */
    public static final String TYPE = "type";

    /** Classes that reading may build from a String value. */
    private static final Set VALUE_TYPES = new HashSet(Arrays.asList(new String[] {
        "java.io.File", "java.lang.Boolean", "java.lang.Byte", "java.lang.Short",
        "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
        "java.lang.StringBuffer", "java.lang.StringBuilder", "java.math.BigInteger",
        "java.math.BigDecimal", "java.net.URL", "java.net.URI" }));

    private Node _root;

    /** An empty document; give it a root with setRoot. */
    public SimpleObject() {}

    /** Reads the document from the stream. */
    public SimpleObject(InputStream in) throws IOException, SAXException {
        try {
            _root = read(builder().parse(in).getDocumentElement());
        } finally {
            in.close();
        }
    }

    /** Reads the document from the file. */
    public SimpleObject(File file) throws IOException, SAXException {
        this(new FileInputStream(file));
    }

    public Node getRoot() {
        return _root;
    }

    public void setRoot(Node root) {
        _root = root;
    }

    /** Writes the document as UTF-8 XML to the file. */
    public void save(File file) throws IOException {
        try {
            Document doc = builder().newDocument();
            doc.appendChild(write(doc, _root));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (SAXException x) {
            throw new IOException(x.getMessage(), x);
        } catch (TransformerException x) {
            throw new IOException(x.getMessage(), x);
        }
    }

    private static DocumentBuilder builder() throws SAXException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setCoalescing(true);
            f.setIgnoringComments(true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException x) {
            throw new SAXException(x);
        }
    }

    private static Node read(Element e) {
        Node node = new Node(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            org.w3c.dom.Node a = attrs.item(i);
            node._attributes.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuffer text = new StringBuffer();
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node n = list.item(i);
            if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                node.addChild(read((Element) n));
            else if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE
                     || n.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
        }
        String value = (node._children.isEmpty() ? text.toString() : text.toString().trim());
        node._value = value;
        String type = (String) node._attributes.get(TYPE);
        if (type != null && VALUE_TYPES.contains(type)) {
            try {
                Constructor c = Class.forName(type).getConstructor(new Class[] { String.class });
                node._value = c.newInstance(new Object[] { value });
                node._attributes.remove(TYPE);
            } catch (Exception x) {
                // not a class built from a String: the attribute stays an ordinary one
            }
        }
        return node;
    }

    private static Element write(Document doc, Node node) {
        Element e = doc.createElement(node._name);
        for (Iterator i = node._attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry a = (Map.Entry) i.next();
            e.setAttribute((String) a.getKey(), (String) a.getValue());
        }
        if (node._value != null) {
            if (!(node._value instanceof String))
                e.setAttribute(TYPE, node._value.getClass().getName());
            String text = node._value.toString();
            if (text.length() > 0)
                e.appendChild(doc.createTextNode(text));
        }
        for (Iterator i = node._children.iterator(); i.hasNext();)
            e.appendChild(write(doc, (Node) i.next()));
        return e;
    }

    /**
     * An element: name, attributes, value and children in document order.
     */
    public static class Node {

        private final String _name;
        private final Map _attributes = new LinkedHashMap();
        private final List _children = new ArrayList();
        private Object _value;

        public Node(String name) {
            this(name, null);
        }

        public Node(String name, Object value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        /** The attribute's value, or null if the element has no such attribute. */
        public String getAttribute(String name) {
            return (String) _attributes.get(name);
        }

        /** The first child of that name, or null. */
        public Node getChild(String name) {
            for (Iterator i = _children.iterator(); i.hasNext();) {
                Node n = (Node) i.next();
                if (n._name.equals(name))
                    return n;
            }
            return null;
        }

        public Node[] getChildren() {
            return (Node[]) _children.toArray(new Node[_children.size()]);
        }

        /** The children of that name, in document order. */
        public Node[] getChildren(String name) {
            List l = new ArrayList();
            for (Iterator i = _children.iterator(); i.hasNext();) {
                Node n = (Node) i.next();
                if (n._name.equals(name))
                    l.add(n);
            }
            return (Node[]) l.toArray(new Node[l.size()]);
        }

        public int getChildCount(String name) {
            return getChildren(name).length;
        }

        /** The element's text (empty, not null, for a read element without text), or the object set. */
        public Object getValue() {
            return _value;
        }

        public void setValue(Object value) {
            _value = value;
        }

        public void addChild(Node child) {
            _children.add(child);
        }
    }
}
