package app.content.xml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A node of the parsed game data: the element's name, its attributes and its child elements.
 */
public final class DataNode {

    private String    name;
    private Hashtable attributes = new Hashtable();
    private Vector    children = new Vector();

    private DataNode(String name) {
        this.name = name;
    }

    /**
     * Parses an XML resource into its root node. Text between the elements is not kept.
     */
    public static DataNode load(String resource) throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setInput(DataNode.class.getResourceAsStream(resource), null);
        // Moves past the prolog and whitespace onto the root's start tag, where read expects to
        // begin.
        parser.nextTag();
        return read(parser);
    }

    private static DataNode read(KXmlParser parser) throws IOException, XmlPullParserException {
        // Entered with the parser on a start tag; returns with it on the matching end tag, after
        // all the children.
        DataNode node = new DataNode(parser.getName());

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // A repeated attribute name keeps the last value.
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            node.children.addElement(read(parser));
        }

        return node;
    }

    /**
     * Returns the attribute's value, or null when the node has no such attribute.
     */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Returns the index[0]-th (1-based) direct child called name, or null when there are fewer.
     * index[0] is left as it was.
     */
    public DataNode findChild(String name, int[] index) {
        int found = 0;

        for (int i = 0; i < children.size(); i++) {
            DataNode child = (DataNode) children.elementAt(i);
            // found counts only children of that name, so index 2 returns the second "view"
            // whatever lies between; an index below 1 never matches.
            if (child.name.equals(name) && ++found == index[0]) {
                return child;
            }
        }

        return null;
    }
}
