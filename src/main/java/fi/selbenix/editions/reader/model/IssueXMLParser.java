/*
 * Parses issue metadata XML from a stream into a JSON tree and builds an Issue from it. parse
 * checks that the root element is issue and converts it recursively with element. It then checks
 * the required root attributes and that the resulting Issue has pages. Any failure from XML, JSON,
 * Issue construction or these checks is wrapped in one XMLParsingException that carries the
 * cause's message.
 */
package fi.selbenix.editions.reader.model;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the metadata XML into an Issue. Each element becomes a JSON object: its attributes as
 * string members, its child elements as arrays under their tag name.
 */
public class IssueXMLParser {
    public Issue parse(InputStream inputStream) throws XMLParsingException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            // nextTag skips the XML declaration and whitespace to the first start tag, and require
            // throws unless that tag is named issue.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "issue");
            JSONObject json = element(parser);
            for (String required : new String[] {"guid", "metadataVersion", "packageVersion"}) {
                // Only the root's own attributes are checked here, and each holds a string value.
                if (!json.has(required)) throw new IllegalArgumentException("issue has no " + required);
            }
            Issue issue = new Issue(json);
            if (issue.getPages().isEmpty()) throw new IllegalArgumentException("issue has no pages");
            return issue;
        } catch (Exception e) {
            throw new XMLParsingException("Invalid issue metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Precondition: the parser sits on this element's START_TAG. The method returns when nextTag
     * reaches the matching END_TAG and leaves the parser there. Non-whitespace text makes nextTag
     * throw.
     */
    private static JSONObject element(XmlPullParser parser) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            json.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // Repeated tags append to one array in document order, so <page><portrait
        // width="1"/></page> becomes {"portrait":[{"width":"1"}]}.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            JSONArray children = json.optJSONArray(name);
            if (children == null) {
                children = new JSONArray();
                json.put(name, children);
            }
            children.put(element(parser));
        }
        return json;
    }
}
