package ch.miveno.android.util.xml;

import java.util.ArrayList;

/**
 * The root of an inflated XML file: the list of its top-level objects of one type.
 */
public class XmlArray<T> extends ArrayList<T> implements XmlParent<T> {
    private final Class<T> childrenClass;

    public XmlArray(Class<T> childrenClass) {
        this.childrenClass = childrenClass;
    }

    @Override
    public void addChild(T child) {
        add(child);
    }

    @Override
    public Class<T> getChildrenClass() {
        return childrenClass;
    }
}
