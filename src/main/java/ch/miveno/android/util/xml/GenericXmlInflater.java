/*
 * Walks the pull parser's events once, keeping a stack of the objects of the open elements. The
 * first start tag maps to the supplied root instead of a new object. Each later start tag is built
 * by reflection, initialised from the attributes when it is an XmlItem, attached to a parent and
 * pushed. Each end tag pops, so the stack depth follows the element nesting. Parser and reflection
 * errors are rethrown as IllegalArgumentException with the parser's position.
 */
package ch.miveno.android.util.xml;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Makes objects from an XML resource. The root element stands for the given root object; every
 * other element names the class of its object, by its attribute "class" or else by its own name.
 * An object is handed to the nearest enclosing parent that takes its type.
 */
public final class GenericXmlInflater {
    private GenericXmlInflater() {
    }

    public static <P extends XmlParent<?>> P inflate(Context context, XmlPullParser parser, P root) {
        Deque<Object> enclosing = new ArrayDeque<>();
        // Xml.asAttributeSet gives a view over the parser itself, so it describes whichever
        // element the parser is on; create reads it while the start tag is current.
        AttributeSet attributes = Xml.asAttributeSet(parser);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Object item = enclosing.isEmpty() ? root : create(context, parser, attributes);
                    if (item != root) {
                        // Attached before it is pushed, so an object that is itself a parent is
                        // not offered to itself.
                        addToParent(enclosing, item);
                    }
                    enclosing.push(item);
                } else if (event == XmlPullParser.END_TAG) {
                    enclosing.pop();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("cannot read " + parser.getPositionDescription(), e);
        }
        return root;
    }

    private static Object create(Context context, XmlPullParser parser, AttributeSet attributes) {
        String className = parser.getAttributeValue(null, "class");
        try {
            // Class.forName needs a fully qualified name, and newInstance needs a public
            // no-argument constructor, such as the one TabEntry has.
            Object item = Class.forName(className != null ? className : parser.getName()).newInstance();
            if (item instanceof XmlItem) {
                ((XmlItem) item).init(context, attributes);
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make " + parser.getPositionDescription(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addToParent(Deque<Object> enclosing, Object item) {
        // ArrayDeque iterates from the head, where push inserts, so the innermost open element is
        // tried first and the root last. For example, a TabEntry nested in an element that is not
        // a parent falls through to an XmlArray root of TabEntry. An object that no enclosing
        // parent accepts is dropped without an error.
        for (Object candidate : enclosing) {
            if (candidate instanceof XmlParent && ((XmlParent<?>) candidate).getChildrenClass().isInstance(item)) {
                ((XmlParent<Object>) candidate).addChild(item);
                return;
            }
        }
    }
}
